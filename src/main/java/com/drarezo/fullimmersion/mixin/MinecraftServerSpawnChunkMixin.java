package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = MinecraftServer.class, remap = false)
public abstract class MinecraftServerSpawnChunkMixin {
	// The overworld's permanent spawn ticket is added once at server start; its vanilla radius
	// of 11 is capped at the configured spawnChunkRadius, never raised.
	@ModifyArg(method = "prepareLevels()V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;addRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V"),
			index = 2)
	private int fullImmersion$capSpawnChunkRadius(int vanillaRadius) {
		return Math.min(vanillaRadius, FullImmersionConfig.SPAWN_CHUNK_RADIUS.get());
	}
}
