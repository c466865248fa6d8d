// Plain stand-in for Minecraft 1.21.1's ResourceLocation, written from this mod's calls.
package net.minecraft.resources;

public final class ResourceLocation {}
