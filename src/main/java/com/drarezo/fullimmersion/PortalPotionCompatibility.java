/*
 * Repeats a thrown potion's splash on the far side of nearby portals, on the server. For each
 * usable portal within 5 blocks of the impact, the impact point is mapped through the portal;
 * there, tinted particles are sent and either the effects are applied to nearby living entities or
 * a lingering cloud is spawned. The public method gathers entity portals and global portals and
 * calls the private overload for each. A thread-local flag makes nested calls return at once while
 * mirroring is under way.
 */
package com.drarezo.fullimmersion;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class PortalPotionCompatibility {
    /**
     * Horizontal half-size of the search box and the cutoff distance for applying effects.
     */
    private static final double SPLASH_RADIUS = 4.0;
    private static final double SPLASH_Y_RADIUS = 2.0;
    /**
     * Portals count only when their nearest point is within 5 blocks of the impact.
     */
    private static final double PORTAL_SEARCH_RANGE = 5.0;

    // Set while a splash is being mirrored so it is not mirrored again.
    private static final ThreadLocal<Boolean> BRIDGING = ThreadLocal.withInitial(() -> false);

    private PortalPotionCompatibility() {
    }

    public static void mirrorPotionSplash(ThrownPotion potion) {
        // Only splashes in a server level are mirrored.
        if (BRIDGING.get() || !(potion.level() instanceof ServerLevel level)) {
            return;
        }

        ItemStack stack = potion.getItem();
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        List<MobEffectInstance> effects = new ArrayList<>();
        // A potion with no effects mirrors nothing.
        contents.getAllEffects().forEach(effects::add);
        if (effects.isEmpty()) {
            return;
        }

        Vec3 position = potion.position();
        // The entity search passes 0 as its range and accepts every portal; the shared filter
        // below applies the real 5-block test to both sources.
        Stream<Portal> ordinary = McHelper.findEntitiesRough(Portal.class, level, position, 0, portal -> true).stream();
        Stream<Portal> global = GlobalPortalStorage.getGlobalPortals(level).stream()
                .filter(portal -> portal.getDistanceToNearestPointInPortal(position) <= PORTAL_SEARCH_RANGE);
        // The finally block clears the flag even if a mirror throws, so later splashes on this
        // thread are not skipped.
        BRIDGING.set(true);
        try {
            // distinct drops a portal found by both searches, so no portal is mirrored twice.
            Stream.concat(ordinary, global)
                    .filter(portal -> portal.isPortalValid()
                            && !portal.isRemoved()
                            && portal.isVisible()
                            && portal.isInteractable()
                            && portal.getDestinationWorld() instanceof ServerLevel
                            && portal.getDistanceToNearestPointInPortal(position) <= PORTAL_SEARCH_RANGE)
                    .distinct()
                    .forEach(portal -> mirrorPotionSplash(potion, stack, contents, effects, portal));
        } finally {
            BRIDGING.set(false);
        }
    }

    private static void mirrorPotionSplash(
            ThrownPotion potion,
            ItemStack stack,
            PotionContents contents,
            List<MobEffectInstance> effects,
            Portal portal
    ) {
        if (!(portal.getDestinationWorld() instanceof ServerLevel destination)) {
            return;
        }

        // The impact point passes through the portal and is then pushed 0.35 blocks along the
        // content direction, just past the portal plane.
        Vec3 center = portal.transformPoint(potion.position())
                .add(portal.getContentDirection().scale(0.35));
        // A centre in an unloaded destination chunk is skipped.
        if (!destination.isLoaded(BlockPos.containing(center))) {
            return;
        }

        // Sends 32 effect particles tinted with the potion colour, spread 1 by 0.5 by 1 blocks, at
        // speed 0.15.
        destination.sendParticles(
                ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, contents.getColor()),
                center.x, center.y, center.z,
                32, 1.0, 0.5, 1.0, 0.15
        );
        // Lingering potions leave a cloud instead of applying effects directly.
        if (stack.is(Items.LINGERING_POTION)) {
            spawnLingeringCloud(destination, potion, contents, center);
            return;
        }

        Entity owner = potion.getOwner();
        // The box is 8 by 4 by 8 blocks around the centre; the distance check below trims it to
        // within 4 blocks.
        AABB bounds = new AABB(center, center).inflate(SPLASH_RADIUS, SPLASH_Y_RADIUS, SPLASH_RADIUS);
        for (LivingEntity target : destination.getEntitiesOfClass(
                LivingEntity.class,
                bounds,
                LivingEntity::isAffectedByPotions
        )) {
            double distanceSqr = target.distanceToSqr(center);
            if (distanceSqr >= SPLASH_RADIUS * SPLASH_RADIUS) {
                continue;
            }

            // Strength falls linearly with distance: a target 1 block away gets scale 0.75, and
            // one 3 blocks away gets 0.25.
            double scale = 1.0 - Math.sqrt(distanceSqr) / SPLASH_RADIUS;
            for (MobEffectInstance effect : effects) {
                Holder<MobEffect> mobEffect = effect.getEffect();
                // Instant effects are applied once, with the scale as their potency, instead of a
                // duration.
                if (mobEffect.value().isInstantenous()) {
                    mobEffect.value().applyInstantenousEffect(potion, owner, target, effect.getAmplifier(), scale);
                    continue;
                }

                // Durations are scaled and rounded to the nearest tick: a 900-tick effect at scale
                // 0.75 lasts 675 ticks.
                int duration = effect.mapDuration(value -> (int) (scale * value + 0.5));
                // Scaled durations of 20 ticks or fewer are not applied.
                if (duration > 20) {
                    target.addEffect(new MobEffectInstance(
                            mobEffect,
                            duration,
                            effect.getAmplifier(),
                            effect.isAmbient(),
                            effect.isVisible()
                    ), owner);
                }
            }
        }
    }

    private static void spawnLingeringCloud(
            ServerLevel destination,
            ThrownPotion potion,
            PotionContents contents,
            Vec3 center
    ) {
        var cloud = new AreaEffectCloud(destination, center.x, center.y, center.z);
        if (potion.getOwner() instanceof LivingEntity livingOwner) {
            cloud.setOwner(livingOwner);
        }
        // The cloud starts at radius 3, shrinks by 0.5 each time it affects an entity, and waits
        // 10 ticks before acting.
        cloud.setRadius(3.0F);
        cloud.setRadiusOnUse(-0.5F);
        cloud.setWaitTime(10);
        // The per-tick shrink is set so the radius reaches zero when the cloud's current duration
        // runs out.
        cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration());
        cloud.setPotionContents(contents);
        destination.addFreshEntity(cloud);
    }
}
