// Plain stand-in for Minecraft 1.21.1's EntityHitResult, written from this mod's calls.
package net.minecraft.world.phys;

public class EntityHitResult extends net.minecraft.world.phys.HitResult {}
