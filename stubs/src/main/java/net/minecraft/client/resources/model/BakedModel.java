// Plain stand-in for Minecraft 1.21.1's BakedModel, written from this mod's calls.
package net.minecraft.client.resources.model;

public interface BakedModel {}
