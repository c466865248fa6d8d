/*
 * Lets endermen beyond a portal become angry at players who look at them through it.
 * isLookingAtEndermanThroughPortal answers per-enderman stare checks: it prefers a projection from
 * PortalAiContext when one fits, and otherwise uses the portal the player is looking at.
 * onServerTick scans each eligible player once every five ticks, follows the gaze into the
 * destination and angers the nearest enderman that matches. Both paths use findViewedPortal,
 * cached per player per tick, plus a cone test that narrows with distance followed by a raycast
 * through the portal.
 */
package com.drarezo.fullimmersion;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import qouteall.imm_ptl.core.portal.Portal;

public final class PortalGazeCompatibility {
    /**
     * Length of the view ray; the cone test's 16,384 cap is this value squared.
     */
    private static final double GAZE_RANGE = 128.0D;
    /**
     * How far the candidate search box extends around the destination ray.
     */
    private static final double CANDIDATE_CORRIDOR_RADIUS = 2.0D;
    /**
     * Small step past the portal so the destination ray starts beyond its surface.
     */
    private static final double PORTAL_EPSILON = 0.035D;
    private static final int SCAN_INTERVAL = 5;
    private static final Map<Player, ViewCache> VIEW_CACHE = new WeakHashMap<>();

    private PortalGazeCompatibility() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer() == null) {
            return;
        }
        // Players are split over five phases by entity id: at game time 12 the phase is 2, so ids
        // 2, 7, 12 and so on are scanned.
        int scanPhase = Math.floorMod((int) event.getServer().overworld().getGameTime(), SCAN_INTERVAL);
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.isAlive() && !player.isSpectator() && !player.isCreative()
                && Math.floorMod(player.getId(), SCAN_INTERVAL) == scanPhase) {
                scanPlayerPortalGaze(player);
            }
        }
    }

    public static boolean isLookingAtEndermanThroughPortal(EnderMan enderman, Player player) {
        // Armor slot index 3 is passed as the helmet to the anger hook.
        ItemStack helmet = player.getInventory().armor.get(3);
        if (CommonHooks.shouldSuppressEnderManAnger(enderman, player, helmet)
            || !(player.level() instanceof ServerLevel level)) {
            return false;
        }
        PortalAiContext.Projection projection =
            PortalAiContext.projectionFor(player);
        // The projection is used only if it belongs to this player and its portal lies in the
        // enderman's level and leads to the player's dimension.
        if (projection != null && projection.player() == player
            && projection.portal().level() == enderman.level()
            && projection.portal().getDestDim().equals(player.level().dimension())) {
            return isLookingThroughProjection(player, enderman, projection);
        }
        // Otherwise the portal the player is viewing must lead into the enderman's dimension.
        ViewedPortal viewed = findViewedPortal(player);
        return viewed != null
            && viewed.portal().getDestDim().equals(enderman.level().dimension())
            && isLookingThroughPortal(player, enderman, viewed.portal());
    }

    private static boolean isLookingThroughProjection(
        Player player, EnderMan enderman,
        PortalAiContext.Projection projection) {
        if (!isGazeAligned(projection.virtualEyePosition(),
            projection.virtualViewVector(), enderman.getEyePosition())) {
            return false;
        }
        boolean looking =
            PortalAiContext.hasPortalLineOfSight(enderman, player, projection);
        if (looking) {
            logGazeMatch(player, enderman, projection.portal());
        }
        return looking;
    }

    private static boolean isLookingThroughPortal(Player player, EnderMan enderman, Portal portal) {
        // Mapping the enderman's eye back to the player's side puts the cone test in the player's
        // frame.
        Vec3 virtualEndermanEye = portal.inverseTransformPoint(enderman.getEyePosition());
        if (!isGazeAligned(player.getEyePosition(), player.getViewVector(1.0F), virtualEndermanEye)) {
            return false;
        }
        boolean looking = PortalEntityRaycast.traceToEntityThroughPortal(
            player, portal, enderman, null).isPresent();
        if (looking) {
            logGazeMatch(player, enderman, portal);
        }
        return looking;
    }

    /**
     * Cone test: the look vector must point at the target eye within a
     * tolerance that narrows with distance, for targets up to 128 blocks away.
     */
    private static boolean isGazeAligned(Vec3 eye, Vec3 look, Vec3 targetEye) {
        Vec3 toTarget = targetEye.subtract(eye);
        double distanceSqr = toTarget.lengthSqr();
        double lookLengthSqr = look.lengthSqr();
        // Rejects targets at the eye, targets beyond 128 blocks and a zero look vector.
        if (distanceSqr < 1.0E-12D || distanceSqr > 16_384.0D
            || lookLengthSqr < 1.0E-12D) {
            return false;
        }
        double distance = Math.sqrt(distanceSqr);
        double dot = look.dot(toTarget)
            / Math.sqrt(lookLengthSqr * distanceSqr);
        // The allowed cosine gap shrinks as 0.025 / distance: at 10 blocks the cosine must exceed
        // 0.9975, at 1 block 0.975.
        return dot > 1.0D - (0.025D / distance);
    }

    private static void scanPlayerPortalGaze(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel)) {
            return;
        }

        ViewedPortal viewed = findViewedPortal(player);
        if (viewed == null) {
            return;
        }
        scanPlayerPortalGaze(player, viewed);
    }

    private static void scanPlayerPortalGaze(
        ServerPlayer player, ViewedPortal viewed) {
        Portal portal = viewed.portal();
        if (!(portal.getDestinationWorld() instanceof ServerLevel destination)) {
            return;
        }

        Vec3 destinationDirection = portal.transformLocalVec(viewed.direction()).normalize();
        // The unused range is scaled by the portal scale, at least 0.01; a hit at 30 blocks
        // through scale 2 leaves (128 − 30) × 2 = 196.
        double remaining = Math.max(0.0D,
            (GAZE_RANGE - viewed.sourceDistance()) * Math.max(0.01D, portal.getScale()));
        if (remaining <= 0.01D) {
            return;
        }
        Vec3 destinationStart = portal.transformPoint(viewed.hitPoint())
            .add(destinationDirection.scale(PORTAL_EPSILON));
        Vec3 destinationEnd = destinationStart.add(destinationDirection.scale(remaining));
        // An axis-aligned box around the ray segment only gathers candidates; each still has to
        // pass the exact gaze check.
        AABB corridor = new AABB(destinationStart, destinationEnd).inflate(CANDIDATE_CORRIDOR_RADIUS);

        EnderMan nearest = null;
        double nearestDistanceSqr = Double.POSITIVE_INFINITY;
        ItemStack helmet = player.getInventory().armor.get(3);
        for (EnderMan enderman : destination.getEntitiesOfClass(
            EnderMan.class, corridor, candidate -> candidate.isAlive() && candidate.getTarget() == null)) {
            if (CommonHooks.shouldSuppressEnderManAnger(enderman, player, helmet)) {
                continue;
            }
            if (!isLookingThroughPortal(player, enderman, portal)) {
                continue;
            }
            // Only the candidate whose eye is closest to the ray start is angered per scan.
            double distanceSqr = destinationStart.distanceToSqr(enderman.getEyePosition());
            if (distanceSqr < nearestDistanceSqr) {
                nearest = enderman;
                nearestDistanceSqr = distanceSqr;
            }
        }
        if (nearest != null) {
            angerEnderman(nearest, player);
        }
    }

    /**
     * Both the stare check and the periodic scan ask for the viewed portal; the
     * result is cached per player for the current game tick.
     */
    private static ViewedPortal findViewedPortal(Player player) {
        // Both callers reach this only with a ServerLevel, so the cast holds.
        long gameTime = ((ServerLevel) player.level()).getGameTime();
        ViewCache cached = VIEW_CACHE.get(player);
        if (cached != null && cached.gameTime() == gameTime) {
            return cached.viewedPortal();
        }

        Vec3 eye = player.getEyePosition();
        Vec3 direction = player.getViewVector(1.0F);
        // A zero view vector is cached as no portal for this tick.
        if (direction.lengthSqr() < 1.0E-12D) {
            VIEW_CACHE.put(player, new ViewCache(gameTime, null));
            return null;
        }
        direction = direction.normalize();
        Vec3 end = eye.add(direction.scale(GAZE_RANGE));
        // Only valid, visible, interactable portals that are not removed, have the eye in front
        // and lead to a server level can be hit.
        Optional<Pair<Portal, Vec3>> hit = PortalRaycastCompat.raytracePortals(
            player.level(), eye, end, true,
            portal -> portal.isPortalValid() && !portal.isRemoved()
                && portal.isVisible() && portal.isInteractable()
                && portal.isInFrontOfPortal(eye)
                && portal.getDestinationWorld() instanceof ServerLevel);
        if (hit.isEmpty()) {
            VIEW_CACHE.put(player, new ViewCache(gameTime, null));
            return null;
        }

        // Stores the hit point and its distance from the eye, which later limits the remaining
        // range.
        ViewedPortal viewed = new ViewedPortal(hit.get().getFirst(), hit.get().getSecond(),
            direction, eye.distanceTo(hit.get().getSecond()));
        VIEW_CACHE.put(player, new ViewCache(gameTime, viewed));
        return viewed;
    }

    private static void logGazeMatch(Player player, EnderMan enderman, Portal portal) {
        if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get()) {
            FullImmersion.LOGGER.info("[enderman] portal gaze matched player={} enderman={} portal={}",
                player.getGameProfile().getName(), enderman.getUUID(), portal.getUUID());
        }
    }

    /**
     * Sets the target, the stare flag, a persistent anger timer and the anger target's UUID.
     */
    private static void angerEnderman(EnderMan enderman, ServerPlayer player) {
        enderman.setTarget(player);
        enderman.setBeingStaredAt();
        enderman.startPersistentAngerTimer();
        enderman.setPersistentAngerTarget(player.getUUID());
        if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get()) {
            FullImmersion.LOGGER.info("[enderman] angered through portal player={} enderman={}",
                player.getGameProfile().getName(), enderman.getUUID());
        }
    }

    private record ViewCache(long gameTime, ViewedPortal viewedPortal) { }

    private record ViewedPortal(Portal portal, Vec3 hitPoint, Vec3 direction,
                                double sourceDistance) { }
}
