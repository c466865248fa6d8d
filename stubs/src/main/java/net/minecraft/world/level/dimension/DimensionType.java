// Plain stand-in for Minecraft 1.21.1's DimensionType, written from this mod's calls.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean ultraWarm) {}
