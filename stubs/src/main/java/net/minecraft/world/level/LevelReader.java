// Plain stand-in for Minecraft 1.21.1's LevelReader, written from this mod's calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockAndTintGetter {}
