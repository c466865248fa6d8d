package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelSpawnChunkMixin {
	// The overworld's permanent spawn ticket is added whenever its spawn is set, with a radius of
	// the spawnChunkRadius game rule + 1; it is capped at the configured spawnChunkRadius, never
	// raised. The radius is capped where it is stored, so the level also remembers the capped
	// radius and removes that ticket when the spawn is set again.
	@ModifyVariable(method = "setDefaultSpawnPos(Lnet/minecraft/core/BlockPos;F)V", at = @At("STORE"), ordinal = 0)
	private int fullImmersion$capSpawnChunkRadius(int vanillaRadius) {
		return Math.min(vanillaRadius, FullImmersionConfig.SPAWN_CHUNK_RADIUS.get());
	}
}
