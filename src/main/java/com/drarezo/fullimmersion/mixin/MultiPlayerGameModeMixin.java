/*
 * On the client, replaces the destroy stage with the portal block-breaking progress while that
 * breaking is active, so every caller of this getter reads the portal progress.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalBlockBreakingClient;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @Inject(method = "getDestroyStage()I", at = @At("HEAD"), cancellable = true, remap = false)
    private void fullImmersion$portalDestroyProgress(CallbackInfoReturnable<Integer> cir) {
        // While portal breaking is inactive, the vanilla destroy stage is returned.
        if (PortalBlockBreakingClient.isActive()) {
            cir.setReturnValue(PortalBlockBreakingClient.getDestroyStage());
        }
    }
}
