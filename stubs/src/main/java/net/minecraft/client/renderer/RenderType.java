// Plain stand-in for Minecraft 1.21.1's RenderType, written from this mod's calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/**
 * Only a name, one instance per string; the game's types carry render state.
 */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType solid() {
        return of("solid");
    }

    public static RenderType entityTranslucent(ResourceLocation texture, boolean outline) {
        return of("entity_translucent[" + texture + "," + outline + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
