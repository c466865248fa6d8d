// Plain stand-in for Minecraft 1.21.1's BlockHitResult, written from this mod's calls.
package net.minecraft.world.phys;

public class BlockHitResult extends net.minecraft.world.phys.HitResult {}
