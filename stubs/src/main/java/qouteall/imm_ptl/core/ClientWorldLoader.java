// Plain stand-in for Immersive Portals's ClientWorldLoader, written from this mod's calls.
package qouteall.imm_ptl.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

// The client worlds of every dimension, with the renderer of each; the player's own world uses the main renderer.
public class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> WORLDS = new HashMap<>();
    private static final Map<ResourceKey<Level>, LevelRenderer> RENDERERS = new HashMap<>();

    public static void putWorld(ClientLevel world, LevelRenderer renderer) {
        WORLDS.put(world.dimension(), world);
        if (renderer != null) RENDERERS.put(world.dimension(), renderer);
    }

    public static ClientLevel getOptionalWorld(ResourceKey<Level> dimension) {
        ClientLevel current = Minecraft.getInstance().level;
        return current != null && current.dimension().equals(dimension) ? current : WORLDS.get(dimension);
    }

    public static LevelRenderer getWorldRenderer(ResourceKey<Level> dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel current = minecraft.level;
        return current != null && current.dimension().equals(dimension) ? minecraft.levelRenderer : RENDERERS.get(dimension);
    }

    // Runs the task with the client's current world, and its renderer, set to the given one.
    public static void withSwitchedWorld(ClientLevel world, Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel old = minecraft.level;
        LevelRenderer oldRenderer = minecraft.levelRenderer;
        minecraft.levelRenderer = getWorldRenderer(world.dimension());
        minecraft.level = world;
        try {
            task.run();
        } finally {
            minecraft.level = old;
            minecraft.levelRenderer = oldRenderer;
        }
    }
}
