/*
 * Replaces the portal library's glowing-check redirect inside LevelRenderer with
 * Minecraft.shouldEntityAppearGlowing, and tells PortalGlowState each time an entity is found to
 * glow.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.client.PortalGlowState;
import com.bawnorton.mixinsquared.TargetHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1500 applies this after mixins of default priority, so the portal library's handler
 * already exists when MixinSquared targets it.
 */
@Mixin(value = LevelRenderer.class, priority = 1500, remap = false)
public abstract class LevelRendererPortalGlowMixin {
	// Replaces Imm Ptl's redirectGlowing handler with Minecraft's own
	// shouldEntityAppearGlowing check and records when an outline is drawn.
	@TargetHandler(
			mixin = "qouteall.imm_ptl.core.mixin.client.render.MixinLevelRenderer",
			name = "redirectGlowing",
			prefix = "redirect"
	)
	@Inject(method = "@MixinSquared:Handler", at = @At("HEAD"), cancellable = true)
	private void fullimmersion$allowPortalEntityGlow(
			Minecraft minecraft,
			Entity entity,
			CallbackInfoReturnable<Boolean> cir
	) {
		boolean glowing = minecraft.shouldEntityAppearGlowing(entity);
		if (glowing) {
			// Only true results are recorded, once for each glowing entity that is checked.
			PortalGlowState.markOutlineRendered();
		}
		// A return value is always set, so the library's handler body never runs.
		cir.setReturnValue(glowing);
	}
}
