// Plain stand-in for Minecraft 1.21.1's Level, written from this mod's calls.
package net.minecraft.world.level;

public abstract class Level implements net.minecraft.world.level.LevelAccessor {}
