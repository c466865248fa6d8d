// Plain stand-in for Minecraft 1.21.1's BlockEntityType, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends net.minecraft.world.level.block.entity.BlockEntity> {}
