/*
 * Applies a dimension-tagged destroy-progress update on the client. It first updates the local
 * breaking state, then shows the crack stage in that dimension's renderer while the client world
 * is switched to that dimension. Updates for a dimension with no loaded world or renderer are
 * dropped.
 */
package com.drarezo.fullimmersion;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.ClientWorldLoader;

/**
 * Routes destroy-progress packets to the {@code LevelRenderer} of the packet's dimension.
 */
public final class PortalBlockProgressClientHandler {
	private PortalBlockProgressClientHandler() {
	}

	public static void handle(ResourceKey<Level> dimension, int breakerId, BlockPos pos, int stage) {
		ClientLevel world = ClientWorldLoader.getOptionalWorld(dimension);
		LevelRenderer renderer = ClientWorldLoader.getWorldRenderer(dimension);
		if (world == null || renderer == null) {
			return;
		}
		PortalBlockBreakingClient.updateProgress(dimension, pos, stage);
		ClientWorldLoader.withSwitchedWorld(world, () -> renderer.destroyBlockProgress(breakerId, pos, stage));
	}
}
