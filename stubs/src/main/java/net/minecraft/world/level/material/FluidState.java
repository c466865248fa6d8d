// Plain stand-in for Minecraft 1.21.1's FluidState, written from this mod's calls.
package net.minecraft.world.level.material;

public class FluidState {}
