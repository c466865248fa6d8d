/*
 * Captures entity outlines drawn inside a portal's view and composites them before that view's
 * world rendering ends. The portal view is opened at the start of each portal content render. The
 * outline pass runs only when the glow state reports an outline for that view.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.client.PortalGlowState;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.renderer.PortalRenderer;

@Mixin(value = PortalRenderer.class, remap = false)
public abstract class PortalRendererGlowCompositeMixin {
    @Inject(method = "renderPortalContent(Lqouteall/imm_ptl/core/portal/Portal;)V", at = @At("HEAD"))
    private void fullimmersion$beginPortalOutlineCapture(Portal portal, CallbackInfo ci) {
        PortalGlowState.beginPortalView();
    }

    /**
     * Injected just before the portal world rendering ends, so the outline is composited while
     * that portal's rendering is still current.
     */
    @Inject(method = "renderPortalContent(Lqouteall/imm_ptl/core/portal/Portal;)V", at = @At(
            value = "INVOKE",
            target = "Lqouteall/imm_ptl/core/render/context_management/PortalRendering;onEndPortalWorldRendering()V",
            shift = At.Shift.BEFORE))
    private void fullimmersion$compositePortalEntityOutlines(Portal portal, CallbackInfo ci) {
        if (PortalGlowState.consumePortalViewOutline()) {
            Minecraft.getInstance().levelRenderer.doEntityOutline();
        }
    }
}
