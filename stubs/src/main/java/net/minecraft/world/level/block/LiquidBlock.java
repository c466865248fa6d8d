// Plain stand-in for Minecraft 1.21.1's LiquidBlock, written from this mod's calls.
package net.minecraft.world.level.block;

public class LiquidBlock extends net.minecraft.world.level.block.Block implements net.minecraft.world.level.block.BucketPickup {}
