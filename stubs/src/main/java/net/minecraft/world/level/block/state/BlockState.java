// Plain stand-in for Minecraft 1.21.1's BlockState, written from this mod's calls.
package net.minecraft.world.level.block.state;

public class BlockState {}
