// Plain stand-in for Minecraft 1.21.1's TextureAtlasSprite, written from this mod's calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {}
