// Plain stand-in for Minecraft 1.21.1's TextureAtlas, written from this mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(0, 1, 0, 1);
    public final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlasSprite getSprite(ResourceLocation id) {
        return sprites.getOrDefault(id, MISSING);
    }
}
