/*
 * Replays a level event for another dimension on the client, using the client level and renderer
 * that the portal library keeps for that dimension; it does nothing when either one is not loaded.
 */
package com.drarezo.fullimmersion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.ClientWorldLoader;

public final class PortalLevelEventClientHandler {
    private PortalLevelEventClientHandler() {
    }

    public static void handle(ResourceKey<Level> dimension, int eventType, BlockPos pos, int data) {
        ClientLevel world = ClientWorldLoader.getOptionalWorld(dimension);
        if (world == null) {
            return;
        }

        LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(dimension);
        if (renderer == null) {
            return;
        }

        // The renderer call runs inside withSwitchedWorld, so anything it reaches sees the target
        // dimension as the current client world.
        ClientWorldLoader.withSwitchedWorld(world, () ->
                renderer.levelEvent(eventType, pos, data)
        );
    }
}
