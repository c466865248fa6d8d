/*
 * Lets a living entity see a target in another level through a portal: when the two levels differ,
 * a portal ray test up to 128.0 can make hasLineOfSight return true.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalEntityRaycast;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LivingEntity.class, remap = false)
public abstract class LivingEntityPortalLineOfSightMixin {
	@Inject(method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$crossPortalLineOfSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
		LivingEntity viewer = (LivingEntity) (Object) this;
		// Checks within one level go to vanilla unchanged.
		if (viewer.level() == target.level()) {
			return;
		}

		// A failed portal test does not force false; vanilla's check then decides.
		if (PortalEntityRaycast.hasLineOfSightThroughPortal(viewer, target, 128.0)) {
			cir.setReturnValue(true);
		}
	}
}
