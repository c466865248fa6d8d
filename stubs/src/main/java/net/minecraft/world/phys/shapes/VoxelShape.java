// Plain stand-in for Minecraft 1.21.1's VoxelShape, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {}
