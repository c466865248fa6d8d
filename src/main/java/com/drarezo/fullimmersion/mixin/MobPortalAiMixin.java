package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.LocalPortalMobTransit;
import com.drarezo.fullimmersion.PortalAiContext;
import com.drarezo.fullimmersion.PortalCombatService;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Mob.class, remap = false)
public abstract class MobPortalAiMixin {
	// The portal context brackets the whole AI step, so its goals, sensing and navigation see
	// players through portals: the pending target is restored first, then the context begins.
	@Inject(method = "serverAiStep()V", at = @At("HEAD"))
	private void fullImmersion$beginPortalAi(CallbackInfo ci) {
		Mob mob = (Mob) (Object) this;
		PortalAiContext.restoreVanillaTarget(mob);
		PortalAiContext.begin(mob);
	}

	// Every exit of the step finishes the context, then the local transit step overrides the
	// movement the AI chose.
	@Inject(method = "serverAiStep()V", at = @At("RETURN"))
	private void fullImmersion$finishPortalAi(CallbackInfo ci) {
		Mob mob = (Mob) (Object) this;
		PortalAiContext.finishAi(mob);
		LocalPortalMobTransit.finishAiStep(mob);
	}

	// Goals that lose sight of a player behind a portal clear the target here; it is kept while
	// the retained route holds.
	@Inject(method = "setTarget(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$retainPortalTarget(LivingEntity target, CallbackInfo ci) {
		if (target == null && PortalAiContext.shouldRetainTargetDuringAi((Mob) (Object) this)) {
			ci.cancel();
		}
	}

	// Every mob melee passes here, so a hit on a player across a portal needs authorization.
	@Inject(method = "doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$authorizePortalMelee(Entity target, CallbackInfoReturnable<Boolean> cir) {
		if (!PortalCombatService.isMobAttackAuthorized((Mob) (Object) this, target)) {
			cir.setReturnValue(false);
		}
	}
}
