// Plain stand-in for Minecraft 1.21.1's ThrowableProjectile, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public abstract class ThrowableProjectile extends net.minecraft.world.entity.projectile.Projectile {}
