// Plain stand-in for Minecraft 1.21.1's ProjectileUtil, written from this mod's calls.
package net.minecraft.world.entity.projectile;

public final class ProjectileUtil {}
