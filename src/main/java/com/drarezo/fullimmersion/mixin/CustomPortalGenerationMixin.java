/*
 * Once the portal library has finished a custom portal generation, passes the generated portals to
 * PortalFluidCompatibility.onCustomPortalsGenerated so fluid apertures are registered for them.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalFluidCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGeneration;

@Mixin(value = CustomPortalGeneration.class, remap = false)
public abstract class CustomPortalGenerationMixin {
	/**
	 * TAIL injection, so the library's own onPortalsGenerated body has run before the portals are
	 * handed on.
	 */
	@Inject(method = "onPortalsGenerated([Lqouteall/imm_ptl/core/portal/Portal;)V", at = @At("TAIL"))
	private void fullImmersion$registerFluidApertures(Portal[] portals, CallbackInfo ci) {
		PortalFluidCompatibility.onCustomPortalsGenerated(portals);
	}
}
