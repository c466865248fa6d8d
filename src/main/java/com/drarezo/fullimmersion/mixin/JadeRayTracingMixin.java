/*
 * Lets the Jade overlay target blocks and entities seen through portals. While
 * PortalBlockBreakingClient is active, fire() is replaced by a block hit that crosses a portal,
 * and rayTrace returns an entity or block hit through a portal in place of Jade's own trace.
 * JadePortalTarget is cleared at the start of each fire() and set only when rayTrace picks an
 * entity across a portal.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.JadePortalTarget;
import com.drarezo.fullimmersion.PortalBlockBreakingClient;
import com.drarezo.fullimmersion.PortalEntityRaycast;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;

@Pseudo
@Mixin(targets = "snownee.jade.overlay.RayTracing", remap = false)
public abstract class JadeRayTracingMixin {
	/**
	 * Jade's stored hit result, written here when fire() is cut short.
	 */
	@Shadow
	private HitResult target;

	@Inject(method = "fire()V", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$beginJadeRayTrace(CallbackInfo ci) {
		// Cleared before any early return, so an entity from an earlier trace never lingers.
		JadePortalTarget.clear();
		// When inactive, Jade's own fire() runs unchanged.
		if (!PortalBlockBreakingClient.isActive()) {
			return;
		}

		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) {
			return;
		}

		// Reach is the player's block interaction range attribute.
		double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		// Only a hit that crossed a portal replaces Jade's result; a direct hit or a miss lets
		// fire() run as usual.
		PortalEntityRaycast.traceBlockFromView(player, reach)
				.filter(PortalEntityRaycast.BlockPortalHit::crossedPortal)
				.ifPresent(hit -> {
					this.target = hit.hit();
					ci.cancel();
				});
	}

	/**
	 * Runs before Jade's trace; setting a return value cancels it.
	 */
	@Inject(
			method = "rayTrace(Lnet/minecraft/world/entity/Entity;DD)Lnet/minecraft/world/phys/HitResult;",
			at = @At("HEAD"),
			cancellable = true
	)
	private void fullImmersion$rayTraceThroughPortals(
			Entity viewer,
			double blockDistance,
			double entityDistance,
			CallbackInfoReturnable<HitResult> cir
	) {
		// Without a viewer or a level there is nothing to trace from, so Jade's trace runs.
		if (viewer == null || viewer.level() == null) {
			return;
		}

		// Entities reached through a portal take precedence over blocks
		// reached through one.
		PortalEntityRaycast.traceFromView(
				viewer,
				entityDistance,
				entity -> entity.isPickable() && !entity.isSpectator()
						&& !(entity instanceof Portal)
						&& entity != viewer
		).ifPresent(entityHit -> {
			// A hit that did not cross a portal is left for Jade's own trace to find.
			if (entityHit.crossedPortal()) {
				JadePortalTarget.set(entityHit.entity(), entityHit.location());
				cir.setReturnValue(new EntityHitResult(entityHit.entity(), entityHit.location()));
			}
		});
		// setReturnValue marks the callback cancelled, which is how the entity branch is detected
		// here.
		if (cir.isCancelled()) {
			return;
		}

		// The block trace uses blockDistance, which is separate from entityDistance; again only a
		// hit that crossed a portal overrides Jade.
		PortalEntityRaycast.traceBlockFromView(viewer, blockDistance).ifPresent(blockHit -> {
			if (blockHit.crossedPortal()) {
				cir.setReturnValue(blockHit.hit());
			}
		});
	}
}
