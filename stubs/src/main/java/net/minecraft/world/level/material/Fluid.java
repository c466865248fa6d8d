// Plain stand-in for Minecraft 1.21.1's Fluid, written from this mod's calls.
package net.minecraft.world.level.material;

public abstract class Fluid {}
