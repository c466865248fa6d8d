// Plain stand-in for Minecraft 1.21.1's BlockEntity, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {}
