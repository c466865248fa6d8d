/*
 * Cancels a mob's despawn check before it runs whenever the portal despawn helper says that mob
 * should not despawn.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalDespawnCompatibility;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Mob.class, remap = false)
public abstract class MobDespawnPortalMixin {
    @Inject(method = "checkDespawn()V", at = @At("HEAD"), cancellable = true)
    private void fullImmersion$suppressPortalNearDespawn(CallbackInfo ci) {
        // When the helper returns false, the despawn check runs unchanged.
        if (PortalDespawnCompatibility.shouldSuppressDespawn((Mob) (Object) this)) {
            ci.cancel();
        }
    }
}
