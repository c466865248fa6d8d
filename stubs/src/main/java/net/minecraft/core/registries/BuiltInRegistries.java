// Plain stand-in for Minecraft 1.21.1's BuiltInRegistries, written from this mod's calls.
package net.minecraft.core.registries;

public final class BuiltInRegistries {}
