// Plain stand-in for Minecraft 1.21.1's LevelChunk, written from this mod's calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {}
