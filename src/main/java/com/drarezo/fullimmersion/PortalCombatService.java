/*
 * Handles melee attacks that reach a target through a portal, for both players and mobs.
 * tryPlayerAttack takes a client-reported charge, re-traces the player's view through portals, and
 * acts only when the hit crossed one. It then runs the normal player attack, sometimes with a
 * brief attack-speed boost, and re-maps the knockback into the target's side of the portal.
 * tryMobAttack does the same re-mapping for mobs. It sets a thread-local authorization that
 * isMobAttackAuthorized reads while doHurtTarget runs, so that exact mob-target pair passes. Two
 * weak maps keyed by player hold the last request tick and the last accepted attack tick.
 */
package com.drarezo.fullimmersion;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class PortalCombatService {
    private static final ResourceLocation CHARGE_REPAIR_ID =
            ResourceLocation.fromNamespaceAndPath("immersive_portals_full_immersion", "portal_charge_repair");
    /**
     * Adding 1024 to attack speed makes the attack-strength delay a tiny fraction of a tick, so
     * the charge scale read while the modifier is present clamps to full.
     */
    private static final AttributeModifier CHARGE_REPAIR = new AttributeModifier(
            CHARGE_REPAIR_ID,
            1024D,
            AttributeModifier.Operation.ADD_VALUE);

    /**
     * A second request from the same player in the same game tick is dropped; the weak keys let
     * player objects from past sessions be collected.
     */
    private static final Map<ServerPlayer, Long> LAST_PLAYER_REQUEST = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> LAST_ACCEPTED_PORTAL_ATTACK = new WeakHashMap<>();
    /**
     * Holds a value only for the duration of one doHurtTarget call on the current thread.
     */
    private static final ThreadLocal<MobAttackAuthorization> AUTHORIZED_MOB_ATTACK = new ThreadLocal<>();

    private PortalCombatService() {
    }

    public static void tryPlayerAttack(ServerPlayer player, float clientAttackStrength) {
        if (!FullImmersionConfig.PLAYER_MELEE.get()
                || player.isSpectator()
                || !player.isAlive()) {
            return;
        }

        long tick = player.level().getGameTime();
        // The tick is recorded before any hit test, so a request that later misses still uses up
        // that tick for the player.
        Long previous = LAST_PLAYER_REQUEST.put(player, tick);
        if (previous != null && previous == tick) {
            return;
        }

        double vanillaReach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Consumer<String> diagnostic = FullImmersionConfig.DIAGNOSTIC_LOGGING.get()
                ? message -> FullImmersion.LOGGER.info("[player-ray:{}] {}",
                        player.getGameProfile().getName(), message)
                : null;
        Optional<PortalEntityRaycast.EntityHit> hit = PortalEntityRaycast.traceFromView(
                player,
                vanillaReach,
                entity -> entity.isAttackable() && entity != player,
                diagnostic);

        // Only hits that crossed a portal are handled here; direct hits and misses return without
        // attacking.
        if (hit.isEmpty() || !hit.get().crossedPortal()) {
            if (diagnostic != null) {
                diagnostic.accept("attack rejected; reach=" + vanillaReach
                        + " dimension=" + player.level().dimension().location()
                        + " eye=" + player.getEyePosition()
                        + " view=" + player.getViewVector(1.0F));
            }
            return;
        }

        Entity target = hit.get().entity();

        float serverChargeBefore = player.getAttackStrengthScale(0.5F);
        // The client's value is clamped to 0..1 before it is compared against the 0.9 threshold.
        float clientCharge = Math.max(0.0F, Math.min(1.0F, clientAttackStrength));

        /*
         * If the client reports a full charge while the server does not, and the
         * weapon's cooldown has passed since the last accepted portal attack,
         * temporarily boost attack speed so the attack lands at full strength.
         */
        long lastAccepted = LAST_ACCEPTED_PORTAL_ATTACK.getOrDefault(
                player, Long.MIN_VALUE / 2L);
        // The weapon cooldown is rounded up to whole ticks, with a minimum of 1. For example, a
        // delay of 12.5 gives 13, so after an accepted attack at tick 100 a repair is allowed
        // again from tick 113.
        int cooldown = Math.max(1, (int) Math.ceil(player.getCurrentItemAttackStrengthDelay()));
        boolean independentlyRecharged = tick - lastAccepted >= cooldown;
        boolean repairCharge = clientCharge >= 0.9F
                && serverChargeBefore < 0.9F
                && independentlyRecharged;
        // The charge is repaired only when the client claims at least 0.9, the server is below
        // 0.9, and a full cooldown has passed since the last accepted portal attack. The last rule
        // stops the client from forcing full-strength hits every tick.
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (repairCharge && attackSpeed != null) {
            attackSpeed.addTransientModifier(CHARGE_REPAIR);
        }

        // This is re-read after the modifier may have been added, so it reflects the repaired
        // charge that the attack will actually use.
        float strength = player.getAttackStrengthScale(0.5F);
        double genuineBaseDamage = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // NaN for non-living targets makes the later health comparison false and prints as n/a in
        // the diagnostics.
        float healthBefore = target instanceof LivingEntity living ? living.getHealth() : Float.NaN;
        // Critical eligibility and the knockback direction are captured before player.attack,
        // because the attack resets the player's charge.
        boolean criticalCandidate = strength > 0.9F && isVanillaCriticalCandidate(player, target);
        Vec3 beforeVelocity = target.getDeltaMovement();
        Vec3 horizontalKnockbackDirection = horizontalDirection(player.getViewVector(1.0F));
        try {
            player.attack(target);
        } finally {
            if (repairCharge && attackSpeed != null) {
                attackSpeed.removeModifier(CHARGE_REPAIR_ID);
            }
        }
        // The tick is stored only after the attack returns normally; it feeds the next recharge
        // check.
        LAST_ACCEPTED_PORTAL_ATTACK.put(player, tick);

        transformAppliedVelocity(target, beforeVelocity, hit.get(), horizontalKnockbackDirection);

        // Critical feedback is sent only when the target actually lost health, not just because
        // the hit qualified as critical.
        if (criticalCandidate
                && target instanceof LivingEntity living
                && living.getHealth() < healthBefore) {
            sendCriticalFeedback(player, living);
        }

        if (diagnostic != null) {
            float healthAfter = target instanceof LivingEntity living
                    ? living.getHealth()
                    : Float.NaN;
            diagnostic.accept("attack applied; target=" + target.getStringUUID()
                    + " charge=" + format(strength)
                    + " serverChargeBefore=" + format(serverChargeBefore)
                    + " clientCharge=" + format(clientCharge)
                    + " repaired=" + repairCharge
                    + " attackAttribute=" + format(genuineBaseDamage)
                    + " healthBefore=" + format(healthBefore)
                    + " healthAfter=" + format(healthAfter)
                    + " delta=" + format(healthBefore - healthAfter));
        }
    }

    /**
     * Returns false without attacking when mob melee is disabled, the hit did not cross a portal,
     * or the target is not attackable; otherwise it returns doHurtTarget's result.
     */
    public static boolean tryMobAttack(Mob mob, PortalEntityRaycast.EntityHit hit) {
        if (!FullImmersionConfig.MOB_MELEE.get()
                || !hit.crossedPortal()
                || !hit.entity().isAttackable()) {
            return false;
        }

        Entity target = hit.entity();
        Vec3 beforeVelocity = target.getDeltaMovement();
        // The target's position is mapped back to the mob's side of the portal, so the knockback
        // direction runs from the mob toward where the target appears through the portal.
        Vec3 virtualSpace = hit.inverseTransformPointToSource(target.position());
        Vec3 horizontalKnockbackDirection = horizontalDirection(virtualSpace.subtract(mob.position()));
        boolean attacked;
        AUTHORIZED_MOB_ATTACK.set(new MobAttackAuthorization(mob, target));
        try {
            attacked = mob.doHurtTarget(target);
        } finally {
            // The removal in finally keeps later checks on this thread from seeing a stale
            // authorization, even if doHurtTarget throws.
            AUTHORIZED_MOB_ATTACK.remove();
        }

        if (attacked) {
            transformAppliedVelocity(target, beforeVelocity, hit, horizontalKnockbackDirection);
        }

        return attacked;
    }

    /**
     * Returns true for the exact authorized pair (compared by identity) and for any non-player
     * target; for a player target it defers to PortalAiContext.isProjectedMeleeValid.
     */
    public static boolean isMobAttackAuthorized(Mob mob, Entity target) {
        MobAttackAuthorization authorized = AUTHORIZED_MOB_ATTACK.get();
        if (authorized != null && authorized.mob() == mob && authorized.target() == target) {
            return true;
        }
        return !(target instanceof ServerPlayer player)
                || PortalAiContext.isProjectedMeleeValid(mob, player);
    }

    /**
     * The velocity the attack added is after minus before. For example, an added velocity of (0.4,
     * 0.1, 0.3) gives a horizontal strength of 0.5, applied along the transformed attacker
     * direction, plus a transformed (0, 0.1, 0) lift, both added back onto the velocity from
     * before. A negligible change, under 1e-10 squared, is left alone.
     */
    private static void transformAppliedVelocity(
            Entity target,
            Vec3 beforeVelocity,
            PortalEntityRaycast.EntityHit hit,
            Vec3 sourceHorizontalDirection) {
        Vec3 appliedVelocity = target.getDeltaMovement().subtract(beforeVelocity);
        if (appliedVelocity.lengthSqr() < 1.0E-10D) {
            return;
        }

        double horizontalStrength = Math.sqrt(
                appliedVelocity.x * appliedVelocity.x
                        + appliedVelocity.z * appliedVelocity.z);

        /*
         * Re-express the knockback added by the attack in the target's space:
         * the horizontal magnitude is applied along the transformed attacker
         * direction, and the vertical lift is transformed separately.
         */
        Vec3 horizontalDirection = hit.transformVectorToTarget(sourceHorizontalDirection);
        if (horizontalDirection.lengthSqr() > 1.0E-10D) {
            horizontalDirection = horizontalDirection.normalize().scale(horizontalStrength);
        } else {
            // If the transform collapses the direction to near zero, only the lift is applied.
            horizontalDirection = Vec3.ZERO;
        }
        Vec3 liftVector = hit.transformVectorToTarget(
                new Vec3(0.0D, appliedVelocity.y, 0.0D));

        target.setDeltaMovement(beforeVelocity.add(horizontalDirection).add(liftVector));
        // Marking the entity as hurt makes the server resend its velocity, so the client sees the
        // rewritten knockback.
        target.hurtMarked = true;
    }

    /**
     * A vector with no horizontal part, for example a view straight up or down, falls back to the
     * +Z unit vector rather than normalizing zero.
     */
    private static Vec3 horizontalDirection(Vec3 vector) {
        Vec3 horizontal = new Vec3(vector.x, 0.0D, vector.z);
        return horizontal.lengthSqr() < 1.0E-10D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : horizontal.normalize();
    }

    /**
     * Values that are NaN as floats print as n/a; Locale.ROOT keeps a dot as the decimal
     * separator.
     */
    private static String format(double value) {
        return Float.isNaN((float) value)
                ? "n/a"
                : String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * These are the vanilla critical-hit conditions except the charge threshold, which the caller
     * checks separately.
     */
    private static boolean isVanillaCriticalCandidate(ServerPlayer player, Entity target) {
        return player.fallDistance > 0.0F
                && !player.onGround()
                && !player.onClimbable()
                && !player.isInWater()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && !player.isPassenger()
                && target instanceof LivingEntity
                && !player.isSprinting();
    }

    /**
     * Fifteen crit particles are spawned at the target's mid-height. They are sent with the
     * target's dimension, since the target may be on the far side of a portal; the sound is played
     * only to the attacker.
     */
    private static void sendCriticalFeedback(ServerPlayer player, LivingEntity target) {
        ClientboundLevelParticlesPacket particles = new ClientboundLevelParticlesPacket(
                ParticleTypes.CRIT,
                false,
                target.getX(),
                target.getY() + target.getBbHeight() * 0.5D,
                target.getZ(),
                0.2F,
                0.2F,
                0.2F,
                0.2F,
                15);
        FullImmersionNetwork.sendPortalParticles(player, target.level().dimension(), particles);
        player.playNotifySound(
                SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS,
                1.0F,
                1.0F);
    }

    private record MobAttackAuthorization(Mob mob, Entity target) {
    }
}
