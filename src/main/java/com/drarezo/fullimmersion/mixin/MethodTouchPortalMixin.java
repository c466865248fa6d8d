package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.ArsPortalCastCompatibility;
import com.hollingsworth.arsnouveau.api.spell.CastResolveType;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a Touch cast that found nothing to touch reach through a portal within the caster's block
 * reach; when no portal is in the way the original onCast runs unchanged.
 */
@Mixin(value = MethodTouch.class, remap = false)
public abstract class MethodTouchPortalMixin {
	@Inject(method = "onCast(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/level/Level;Lcom/hollingsworth/arsnouveau/api/spell/SpellStats;Lcom/hollingsworth/arsnouveau/api/spell/SpellContext;Lcom/hollingsworth/arsnouveau/api/spell/SpellResolver;)Lcom/hollingsworth/arsnouveau/api/spell/CastResolveType;",
			at = @At("HEAD"), cancellable = true)
	private void fullImmersion$touchThroughPortal(ItemStack stack, LivingEntity caster, Level level, SpellStats stats,
			SpellContext context, SpellResolver resolver, CallbackInfoReturnable<CastResolveType> cir) {
		// Touch reaches as far as the caster's hand does.
		ArsPortalCastCompatibility.Outcome outcome = ArsPortalCastCompatibility.resolve(caster,
				caster.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE), resolver);
		// No portal on the ray, so the original onCast handles the cast.
		if (outcome == ArsPortalCastCompatibility.Outcome.NO_PORTAL) {
			return;
		}
		// As with the Ray form, every portal outcome cancels the original and reports SUCCESS.
		cir.setReturnValue(CastResolveType.SUCCESS);
	}
}
