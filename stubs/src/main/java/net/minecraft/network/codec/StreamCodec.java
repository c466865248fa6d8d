// Plain stand-in for Minecraft 1.21.1's StreamCodec, written from this mod's calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {}
