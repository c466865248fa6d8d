/*
 * Caps both int radius arguments of the portal library's getNearbyPortals search at the configured
 * portal discovery range, so the server searches fewer chunks for portals whenever the config
 * value is smaller than the requested radius.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import qouteall.imm_ptl.core.chunk_loading.ChunkVisibility;

@Mixin(value = ChunkVisibility.class, remap = false)
public abstract class ChunkVisibilityRangeMixin {
	/**
	 * ordinal = 0 with argsOnly picks the first int parameter of the target method.
	 */
	@ModifyVariable(
			method = "getNearbyPortals(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Ljava/util/function/Predicate;II)Ljava/util/List;",
			at = @At("HEAD"),
			argsOnly = true,
			ordinal = 0
	)
	private static int fullImmersion$limitOrdinaryPortalSearch(int radius) {
		// Math.min only ever lowers the radius: with a configured 8 and a requested 12 the search
		// uses 8, while a requested 5 stays 5.
		return Math.min(radius, FullImmersionConfig.PORTAL_DISCOVERY_RANGE_CHUNKS.get());
	}

	/**
	 * ordinal = 1 picks the second int parameter, so both radii get the same cap.
	 */
	@ModifyVariable(
			method = "getNearbyPortals(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;Ljava/util/function/Predicate;II)Ljava/util/List;",
			at = @At("HEAD"),
			argsOnly = true,
			ordinal = 1
	)
	private static int fullImmersion$limitGlobalPortalSearch(int radius) {
		return Math.min(radius, FullImmersionConfig.PORTAL_DISCOVERY_RANGE_CHUNKS.get());
	}
}
