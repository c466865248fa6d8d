// Plain stand-in for Minecraft 1.21.1's BlockGetter, written from this mod's calls.
package net.minecraft.world.level;

public interface BlockGetter {}
