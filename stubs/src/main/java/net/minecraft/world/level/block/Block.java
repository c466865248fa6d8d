// Plain stand-in for Minecraft 1.21.1's Block, written from this mod's calls.
package net.minecraft.world.level.block;

public class Block extends net.minecraft.world.level.block.state.BlockBehaviour {}
