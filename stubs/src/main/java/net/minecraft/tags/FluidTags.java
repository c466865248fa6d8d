// Plain stand-in for Minecraft 1.21.1's FluidTags, written from this mod's calls.
package net.minecraft.tags;

public final class FluidTags {}
