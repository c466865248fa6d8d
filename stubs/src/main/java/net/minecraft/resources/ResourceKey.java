// Plain stand-in for Minecraft 1.21.1's ResourceKey, written from this mod's calls.
package net.minecraft.resources;

public class ResourceKey<T> {}
