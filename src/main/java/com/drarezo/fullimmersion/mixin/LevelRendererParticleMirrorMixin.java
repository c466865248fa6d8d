package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.ClientPortalParticleCompatibility;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelRenderer.class, remap = false)
public abstract class LevelRendererParticleMirrorMixin {
	@Shadow
	private ClientLevel level;

	// Every client particle, ordinary or always visible (decreased), passes through here, so
	// client-only particles are mirrored for the players who see them through a portal.
	@Inject(method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;ZZDDDDDD)V", at = @At("HEAD"))
	private void fullImmersion$mirrorLocalParticle(ParticleOptions options, boolean force, boolean decreased, double x,
			double y, double z, double xd, double yd, double zd, CallbackInfo ci) {
		ClientPortalParticleCompatibility.mirrorLocalParticle(level, options, decreased, x, y, z, xd, yd, zd);
	}
}
