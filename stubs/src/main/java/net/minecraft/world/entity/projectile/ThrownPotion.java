// Plain stand-in for Minecraft 1.21.1's ThrownPotion, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public class ThrownPotion extends net.minecraft.world.entity.projectile.ThrowableItemProjectile {}
