// Plain stand-in for Minecraft 1.21.1's RandomSource, written from this mod's calls.
package net.minecraft.util;

public interface RandomSource {}
