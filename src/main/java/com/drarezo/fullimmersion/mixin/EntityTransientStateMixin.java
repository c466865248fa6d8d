/*
 * Whenever an entity takes over data from another through restoreFrom, also copies the mod's
 * transient per-entity state with TransientEntityState.copy.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.TransientEntityState;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = false)
public abstract class EntityTransientStateMixin {
	/**
	 * TAIL, so vanilla has copied its own data first; source is the old entity and this is the one
	 * receiving the data.
	 */
	@Inject(method = "restoreFrom(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
	private void fullImmersion$copyTransientDimensionState(Entity source, CallbackInfo ci) {
		TransientEntityState.copy(source, (Entity) (Object) this);
	}
}
