// Plain stand-in for Minecraft 1.21.1's FlowingFluid, written from this mod's calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends net.minecraft.world.level.material.Fluid {}
