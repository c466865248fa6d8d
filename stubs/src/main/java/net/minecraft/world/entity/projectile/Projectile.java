// Plain stand-in for Minecraft 1.21.1's Projectile, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {}
