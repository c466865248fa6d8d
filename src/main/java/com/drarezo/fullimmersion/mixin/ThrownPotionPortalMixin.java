package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalPotionCompatibility;

import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ThrownPotion.class, remap = false)
public abstract class ThrownPotionPortalMixin {
	// At the end of the hit, once the vanilla splash or cloud is done, the splash is mirrored on
	// the far side of nearby portals.
	@Inject(method = "onHit(Lnet/minecraft/world/phys/HitResult;)V", at = @At("TAIL"))
	private void fullImmersion$mirrorSplashThroughPortals(HitResult result, CallbackInfo ci) {
		PortalPotionCompatibility.mirrorPotionSplash((ThrownPotion) (Object) this);
	}
}
