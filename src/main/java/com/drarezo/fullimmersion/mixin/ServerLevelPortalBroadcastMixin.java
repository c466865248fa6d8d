package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalParticleCompatibility;
import com.drarezo.fullimmersion.PortalSoundCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelPortalBroadcastMixin {
	// After the level has sent particles to its own players, the same spawn goes to players who
	// see this spot through a portal.
	@Inject(method = "sendParticles(Lnet/minecraft/core/particles/ParticleOptions;DDDIDDDD)I", at = @At("RETURN"))
	private void fullImmersion$bridgeParticles(ParticleOptions particle, double x, double y, double z, int count,
			double xDist, double yDist, double zDist, double speed, CallbackInfoReturnable<Integer> cir) {
		PortalParticleCompatibility.bridgeParticles((ServerLevel) (Object) this, particle, x, y, z, count,
				xDist, yDist, zDist, speed);
	}

	// Level events (doors, breaking, potions) broadcast here reach listeners behind portals too.
	@Inject(method = "levelEvent(Lnet/minecraft/world/entity/player/Player;ILnet/minecraft/core/BlockPos;I)V", at = @At("RETURN"))
	private void fullImmersion$bridgeLevelEvent(Player excluded, int eventId, BlockPos pos, int data, CallbackInfo ci) {
		PortalSoundCompatibility.bridgeLevelEvent((ServerLevel) (Object) this, excluded, eventId, pos, data);
	}
}
