// Plain stand-in for Minecraft 1.21.1's ThrowableItemProjectile, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {}
