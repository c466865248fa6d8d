package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.ClientPortalParticleCompatibility;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientLevel.class, remap = false)
public abstract class ClientLevelParticleMirrorMixin {
	// Every client particle, ordinary or always visible, passes through here, so client-only
	// particles are mirrored for the players who see them through a portal.
	@Inject(method = "doAddParticle(Lnet/minecraft/core/particles/ParticleOptions;ZDDDDDD)V", at = @At("HEAD"))
	private void fullImmersion$mirrorLocalParticle(ParticleOptions options, boolean alwaysVisible, double x, double y,
			double z, double xd, double yd, double zd, CallbackInfo ci) {
		ClientPortalParticleCompatibility.mirrorLocalParticle((ClientLevel) (Object) this, options, alwaysVisible,
				x, y, z, xd, yd, zd);
	}
}
