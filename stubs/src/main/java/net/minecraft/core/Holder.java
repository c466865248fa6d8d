// Plain stand-in for Minecraft 1.21.1's Holder, written from this mod's calls.
package net.minecraft.core;

public interface Holder<T> {}
