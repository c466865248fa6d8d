// Plain stand-in for Ars Nouveau's MethodTouch, written from this mod's calls.
package com.hollingsworth.arsnouveau.common.spell.method;

import com.hollingsworth.arsnouveau.api.spell.AbstractCastMethod;
import com.hollingsworth.arsnouveau.api.spell.CastResolveType;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MethodTouch extends AbstractCastMethod {
    public static final MethodTouch INSTANCE = new MethodTouch();

    // Touch needs something touched, so a cast into the air resolves nothing.
    public CastResolveType onCast(ItemStack stack, LivingEntity caster, Level world, SpellStats stats,
            SpellContext context, SpellResolver resolver) {
        return CastResolveType.FAILURE;
    }

    public CastResolveType onCastOnBlock(BlockHitResult hit, LivingEntity caster, SpellStats stats,
            SpellContext context, SpellResolver resolver) {
        resolver.onResolveEffect(caster.level(), hit);
        return CastResolveType.SUCCESS;
    }

    public CastResolveType onCastOnEntity(ItemStack stack, LivingEntity caster, Entity target, InteractionHand hand,
            SpellStats stats, SpellContext context, SpellResolver resolver) {
        resolver.onResolveEffect(caster.level(), new EntityHitResult(target, target.position()));
        return CastResolveType.SUCCESS;
    }
}
