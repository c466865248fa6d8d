// Plain stand-in for Minecraft 1.21.1's LevelAccessor, written from this mod's calls.
package net.minecraft.world.level;

public interface LevelAccessor extends net.minecraft.world.level.BlockGetter {}
