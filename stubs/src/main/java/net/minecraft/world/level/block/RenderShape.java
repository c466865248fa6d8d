// Plain stand-in for Minecraft 1.21.1's RenderShape, written from this mod's calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
