// Plain stand-in for Minecraft 1.21.1's BlockPos, written from this mod's calls.
package net.minecraft.core;

public class BlockPos extends net.minecraft.core.Vec3i {}
