// Plain stand-in for Minecraft 1.21.1's BlockBehaviour, written from this mod's calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {}
