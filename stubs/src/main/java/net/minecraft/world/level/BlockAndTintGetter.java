// Plain stand-in for Minecraft 1.21.1's BlockAndTintGetter, written from this mod's calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends net.minecraft.world.level.BlockGetter {}
