/*
 * Lets a ray spell form send its beam through portals. Before the form fires its own ray, a
 * portal-aware trace from the caster decides whether a portal lies on the path. When a route is
 * resolved, the beam is drawn as a chain of straight segments through the form's own send method,
 * one segment for each level crossed. Returning SUCCESS then skips the form's own ray. The trace
 * range and the block and fluid clip modes come from the form's range config and the spell's
 * augment stats.
 */
package com.drarezo.fullimmersion.mixin;

import alexthw.not_enough_glyphs.common.glyphs.forms.MethodRay;

import com.drarezo.fullimmersion.ArsPortalCastCompatibility;
import com.hollingsworth.arsnouveau.api.spell.CastResolveType;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = MethodRay.class, remap = false)
public abstract class MethodRayPortalMixin {
    /**
     * Shadowed config values of the target form; the trace range below is computed from these two
     * values.
     */
    @Shadow
    public ModConfigSpec.DoubleValue BASE_RANGE;

    @Shadow
    public ModConfigSpec.DoubleValue BONUS_RANGE_PER_AUGMENT;

    /**
     * Mixin binds this to the target's own send, so each call here draws a segment in the target
     * form. The body exists only so the class compiles and is never run.
     */
    @Shadow
    private void send(Level world, SpellContext context, Vec3 start, Vec3 end) {
        throw new AssertionError();
    }

    @Inject(method = {"fireRay(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;Lcom/hollingsworth/arsnouveau/api/spell/SpellStats;Lcom/hollingsworth/arsnouveau/api/spell/SpellContext;Lcom/hollingsworth/arsnouveau/api/spell/SpellResolver;)Lcom/hollingsworth/arsnouveau/api/spell/CastResolveType;"}, at = {@At("HEAD")}, cancellable = true)
    private void fullimmersion$rayThroughPortal(Level level, LivingEntity caster, SpellStats stats,
                                                SpellContext context, SpellResolver resolver,
                                                CallbackInfoReturnable<CastResolveType> cir) {
        // Example: with a base range of 20, a bonus of 2 per augment and an AOE multiplier of 3,
        // the trace reaches 26 blocks.
        double range = this.BASE_RANGE.get() + this.BONUS_RANGE_PER_AUGMENT.get() * stats.getAoeMultiplier();
        // The Sensitive count picks the clip modes. With 0 the trace clips against collision
        // shapes and ignores fluids, with 1 it uses block outlines, and with 2 or more it also
        // stops at any fluid.
        int sensitive = stats.getBuffCount(AugmentSensitive.INSTANCE);
        ArsPortalCastCompatibility.Resolution resolution = ArsPortalCastCompatibility.resolveDetailed(
                caster,
                range,
                resolver,
                sensitive >= 1 ? ClipContext.Block.OUTLINE : ClipContext.Block.COLLIDER,
                sensitive >= 2 ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE);
        // When no portal is on the path, returning without a value lets the form run its normal
        // ray.
        if (resolution.outcome() == ArsPortalCastCompatibility.Outcome.NO_PORTAL) {
            return;
        }
        // Any other outcome still cancels the form with SUCCESS, but no beam is drawn.
        if (resolution.outcome() == ArsPortalCastCompatibility.Outcome.RESOLVED) {
            this.fullimmersion$sendRaySegments(caster, context, resolution);
        }
        cir.setReturnValue(CastResolveType.SUCCESS);
    }

    /**
     * Walks the portal list in order, starting from the caster's eye in the caster's level, and
     * sends one segment for each level. The last segment ends at the resolved hit in the hit
     * level.
     */
    private void fullimmersion$sendRaySegments(LivingEntity caster, SpellContext context,
                                               ArsPortalCastCompatibility.Resolution resolution) {
        Level segmentLevel = caster.level();
        Vec3 segmentStart = caster.getEyePosition();
        Vec3 finalHit = resolution.hitLocation();
        List<Portal> portals = resolution.portals();
        for (int index = 0; index < portals.size(); index++) {
            Portal portal = portals.get(index);
            Vec3 virtualFinal = finalHit;
            // Maps finalHit back through the portals from the last one down to this one, giving
            // its image in the level that holds the current segment. With two portals, index 0
            // undoes both and gives a point in the caster's level, while index 1 undoes only the
            // second.
            for (int inverse = portals.size() - 1; inverse >= index; inverse--) {
                virtualFinal = portals.get(inverse).inverseTransformPoint(virtualFinal);
            }
            // The crossing is where the straight line toward that image meets this portal.
            Vec3 crossing = portal.rayTrace(segmentStart, virtualFinal);
            // If this segment misses the portal, the rest is drawn as one straight segment to
            // finalHit's image in this segment's level.
            if (crossing == null) {
                this.send(segmentLevel, context, segmentStart, virtualFinal);
                return;
            }
            this.send(segmentLevel, context, segmentStart, crossing);
            // The next segment starts where the crossing lands on the far side of the portal.
            segmentStart = portal.transformPoint(crossing);
            Level destination = portal.getDestinationWorld();
            // If the portal has no destination level, the chain stops here and no final segment is
            // drawn.
            if (destination == null) {
                return;
            }
            segmentLevel = destination;
        }
        this.send(resolution.hitLevel(), context, segmentStart, finalHit);
    }
}
