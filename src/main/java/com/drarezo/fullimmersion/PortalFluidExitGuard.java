/*
 * Keeps short per-entity windows during which fluid contact is suppressed around a portal
 * crossing. observePlayerMovement compares successive box centers and calls beginDryTransit when a
 * player crosses the front of a teleporting portal whose face is not persisted as wet.
 * beginDryTransit records a 40-tick grace and, when a portal lies close, an exit guard tied to
 * that portal. suppressFluid and isDryProtected then consult the grace, the guard and a per-tick
 * cache of dry-face contact. Each map is weak-keyed and guarded by synchronizing on itself; clear
 * drops only the guard and the grace.
 */
package com.drarezo.fullimmersion;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Temporary dry-clearance table for a transiting entity's first portal exit.
 */
public final class PortalFluidExitGuard {
    /**
     * Inflation of the entity box when searching for the exit portal.
     */
    private static final double PORTAL_SEARCH_RADIUS = 4.0D;
    /**
     * Added to the box's half extent along the normal to form the clearance slab around the plane.
     */
    private static final double CLEARANCE_PADDING = 0.35D;
    /**
     * Extra margin, on top of the half extent, for the portal projection tests.
     */
    private static final double PROJECTION_PADDING = 0.45D;
    /**
     * Plane distance that bounds the wider early-guard region and beyond which a guard expires.
     */
    private static final double CORRECTION_CLEARANCE = 2.5D;
    /** Ticks of dry grace after a transit begins. */
    private static final long CORRECTION_GRACE_TICKS = 40L;

    // Weak keys let entries disappear once the entity itself is collected.
    private static final Map<Entity, ExitGuard> ACTIVE =
        new WeakHashMap<>();
    /**
     * Game tick up to which, inclusive, an entity has dry grace.
     */
    private static final Map<Entity, Long> DRY_TRANSIT_UNTIL = new WeakHashMap<>();
    /**
     * Last box center and dimension per player, used by observePlayerMovement.
     */
    private static final Map<Entity, PositionSample> LAST_POSITIONS = new WeakHashMap<>();
    /**
     * One dry-contact result per entity for a single tick.
     */
    private static final Map<Entity, ApproachCache> APPROACH_CACHE = new WeakHashMap<>();

    private PortalFluidExitGuard() { }

    public static void beginDryTransit(Entity entity) {
        if (entity == null || entity.level() == null) {
            return;
        }
        // The grace is recorded even if no exit portal is found; at tick 1000 it lasts through
        // tick 1040.
        long now = entity.level().getGameTime();
        synchronized (DRY_TRANSIT_UNTIL) {
            DRY_TRANSIT_UNTIL.put(entity, now + CORRECTION_GRACE_TICKS);
        }

        Portal exit = findExitPortal(entity);
        if (exit == null) {
            return;
        }
        synchronized (ACTIVE) {
            // Replaces any previous guard, so its age restarts from now.
            ACTIVE.put(entity, new ExitGuard(
                entity.level().dimension(), exit, now));
        }
    }

    public static boolean suppressFluid(Entity entity, BlockPos fluidPos) {
        // Only a fluid cell touching the entity's box, inflated by 0.001, can be suppressed.
        if (!new AABB(fluidPos).intersects(entity.getBoundingBox().inflate(0.001D))) {
            return false;
        }
        // During the transit grace, fluid at or next to a persisted proxy seam stays suppressed.
        if (hasDryTransitGrace(entity) && touchesPersistedSeam(entity, fluidPos)) {
            return true;
        }
        ExitGuard guard;
        synchronized (ACTIVE) {
            guard = ACTIVE.get(entity);
        }
        // The guard check may remove the guard as a side effect.
        if (guard != null && suppressForExitGuard(entity, guard)) {
            return true;
        }
        // With no grace or guard match, contact with a dry portal face still suppresses.
        return touchesDryPortalFace(entity);
    }

    /**
     * Unlike suppressFluid, any active grace protects here with no seam or fluid position check.
     */
    public static boolean isDryProtected(Entity entity) {
        if (hasDryTransitGrace(entity)) {
            return true;
        }
        ExitGuard guard;
        synchronized (ACTIVE) {
            guard = ACTIVE.get(entity);
        }
        return guard != null && suppressForExitGuard(entity, guard);
    }

    /**
     * Compares the player's box center with the previous sample and starts a
     * dry transit when the player crossed the front of a teleporting portal
     * whose face is not persisted as wet.
     */
    public static void observePlayerMovement(Player player) {
        if (player == null || player.level() == null) {
            return;
        }
        Vec3 current = player.getBoundingBox().getCenter();
        PositionSample previous;
        synchronized (LAST_POSITIONS) {
            // The sample is replaced before any check, so the next call compares against this
            // tick; a dimension change only resets the history.
            previous = LAST_POSITIONS.put(player,
                new PositionSample(player.level().dimension(), current));
        }
        if (previous == null || !previous.dimension().equals(player.level().dimension())) {
            return;
        }
        Vec3 old = previous.center();
        // Rebuilds the previous box by moving the current box back by the displacement, assuming
        // its size did not change.
        AABB oldBox = player.getBoundingBox().move(current.vectorTo(old));
        double movement = old.distanceTo(current);
        List<Portal> nearby = player.level().getEntitiesOfClass(
            Portal.class, oldBox.inflate(2.5D),
            portal -> portal.isPortalValid() && portal.getTeleportable());
        for (Portal portal : nearby) {
            double oldDistance = portal.getDistanceToPlane(old);
            // A small tolerance lets a center lying on the plane count as in front.
            if (oldDistance < -0.0001D) {
                continue; // began behind this portal
            }
            double oldExtent = projectedHalfExtent(oldBox, portal.getNormal());
            Vec3 oldProjected = old.subtract(portal.getNormal().scale(oldDistance));
            // The old center must be within the half extent plus max(0.25, movement) in front; for
            // a 0.6-wide box facing x and movement 0.1, that is 0.3 + 0.25 = 0.55.
            if (oldDistance > oldExtent + Math.max(0.25D, movement)
                || !PortalGeometryCompat.isPointInPortalProjection(portal, oldProjected, PROJECTION_PADDING + oldExtent)) {
                continue;
            }
            double currentDistance = portal.getDistanceToPlane(current);
            // Crossing means the center is now within the half extent + 0.08 of the plane on
            // either side, or any move longer than 2 blocks.
            boolean crossed = currentDistance <= oldExtent + 0.08D || movement > 2.0D;
            if (!crossed || PortalFluidCompatibility.isPersistedWetPortalFace(
                player.level(), portal, oldProjected)) {
                continue;
            }
            // Only the first qualifying portal starts a transit.
            beginDryTransit(player);
            return;
        }
    }

    private static boolean suppressForExitGuard(Entity entity, ExitGuard guard) {
        // A guard belongs to its level, so leaving that dimension ends it.
        if (entity.level() == null
            || !guard.dimension().equals(entity.level().dimension())) {
            clear(entity);
            return false;
        }
        Portal portal = guard.portal();
        // The guard also ends when its portal is removed, moved to another level, invalid or no
        // longer teleporting.
        if (portal.isRemoved() || portal.level() != entity.level()
            || !portal.isPortalValid() || !portal.getTeleportable()) {
            clear(entity);
            return false;
        }

        AABB entityBox = entity.getBoundingBox();
        Vec3 center = entityBox.getCenter();
        double planeDistance = portal.getDistanceToPlane(center);
        double normalExtent = projectedHalfExtent(entityBox, portal.getNormal());
        double clearance = normalExtent + CLEARANCE_PADDING;
        Vec3 projectedCenter = center.subtract(portal.getNormal().scale(planeDistance));
        // Clamped so a start time later than now counts as age zero.
        long age = Math.max(0L, entity.level().getGameTime() - guard.startedAt());
        boolean inProjection = PortalGeometryCompat.isPointInPortalProjection(
            portal, projectedCenter, PROJECTION_PADDING + normalExtent);

        // Still within the clearance slab around the portal plane and inside its projection.
        if (Math.abs(planeDistance) <= clearance && inProjection) {
            return true;
        }

        // Shortly after the guard starts, a wider region around the portal still counts.
        if (age <= CORRECTION_GRACE_TICKS
            && Math.abs(planeDistance) <= CORRECTION_CLEARANCE
            && PortalGeometryCompat.isPointInPortalProjection(
                portal, projectedCenter, 1.95D)) {
            return true;
        }

        // Once the entity is clear of the portal plane or its projection, the guard expires.
        if (Math.abs(planeDistance) > CORRECTION_CLEARANCE || !inProjection) {
            clear(entity);
        }
        return false;
    }

    /**
     * True when the entity touches the front face of a nearby teleporting
     * portal that does not transmit fluid. The result is cached per entity for
     * the current game tick.
     */
    private static boolean touchesDryPortalFace(Entity entity) {
        if (entity.level() == null) {
            return false;
        }
        long tick = entity.level().getGameTime();
        synchronized (APPROACH_CACHE) {
            ApproachCache cached = APPROACH_CACHE.get(entity);
            // A result from this same tick is reused without searching again.
            if (cached != null && cached.tick() == tick) {
                return cached.dryContact();
            }
        }

        AABB box = entity.getBoundingBox();
        Vec3 center = box.getCenter();
        boolean dryContact = false;
        List<Portal> nearby = entity.level().getEntitiesOfClass(
            Portal.class, box.inflate(1.0D),
            portal -> portal.isPortalValid() && portal.getTeleportable());
        for (Portal portal : nearby) {
            double planeDistance = portal.getDistanceToPlane(center);
            // Centers behind the plane never count as touching the front face.
            if (planeDistance < -0.0001D) {
                continue;
            }
            double normalExtent = projectedHalfExtent(box, portal.getNormal());
            // The box touches the face when its center is within half extent + 0.08 in front.
            if (planeDistance > normalExtent + 0.08D) {
                continue;
            }
            Vec3 projected = center.subtract(portal.getNormal().scale(planeDistance));
            if (!PortalGeometryCompat.isPointInPortalProjection(
                portal, projected, PROJECTION_PADDING + normalExtent)) {
                continue;
            }
            // The first touched portal that does not transmit fluid settles the answer.
            if (!PortalFluidCompatibility.isFluidTransmittingPortal(
                entity.level().dimension(), portal.getUUID())) {
                dryContact = true;
                break;
            }
        }
        synchronized (APPROACH_CACHE) {
            // Negative results are cached too.
            APPROACH_CACHE.put(entity, new ApproachCache(tick, dryContact));
        }
        return dryContact;
    }

    private static boolean hasDryTransitGrace(Entity entity) {
        if (entity.level() == null) {
            return false;
        }
        synchronized (DRY_TRANSIT_UNTIL) {
            Long until = DRY_TRANSIT_UNTIL.get(entity);
            if (until == null) {
                return false;
            }
            // The grace end is inclusive; an expired entry is removed on first read after expiry.
            if (entity.level().getGameTime() <= until) {
                return true;
            }
            DRY_TRANSIT_UNTIL.remove(entity);
            return false;
        }
    }

    private static boolean touchesPersistedSeam(Entity entity, BlockPos fluidPos) {
        Level level = entity.level();
        // Checks the six neighbours, then the fluid position itself, for a proxy block entity.
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(fluidPos.relative(direction))
                instanceof PortalFluidProxyBlockEntity) {
                return true;
            }
        }
        return level.getBlockEntity(fluidPos) instanceof PortalFluidProxyBlockEntity;
    }

    /**
     * Picks the portal whose plane is nearest, on either side, among those whose projection
     * contains the center with a 1.2 margin; returns null if none does.
     */
    private static Portal findExitPortal(Entity entity) {
        Vec3 center = entity.getBoundingBox().getCenter();
        List<Portal> nearby = entity.level().getEntitiesOfClass(
            Portal.class, entity.getBoundingBox().inflate(PORTAL_SEARCH_RADIUS),
            portal -> portal.isPortalValid() && portal.getTeleportable());
        Portal best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Portal portal : nearby) {
            double distance = Math.abs(portal.getDistanceToPlane(center));
            Vec3 projected = center.subtract(
                portal.getNormal().scale(portal.getDistanceToPlane(center)));
            if (!PortalGeometryCompat.isPointInPortalProjection(
                portal, projected, 1.2D)) {
                continue;
            }
            if (distance < bestDistance) {
                best = portal;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Half the box's width along the normal: a 0.6×1.8×0.6 box gives 0.9 for normal (0,1,0) and
     * 0.3 for (1,0,0).
     */
    private static double projectedHalfExtent(AABB box, Vec3 normal) {
        return Math.abs(normal.x) * box.getXsize() * 0.5D
            + Math.abs(normal.y) * box.getYsize() * 0.5D
            + Math.abs(normal.z) * box.getZsize() * 0.5D;
    }

    /**
     * Position samples and cached contact results are left to the weak maps.
     */
    public static void clear(Entity entity) {
        synchronized (ACTIVE) {
            ACTIVE.remove(entity);
        }
        synchronized (DRY_TRANSIT_UNTIL) {
            DRY_TRANSIT_UNTIL.remove(entity);
        }
    }

    private record ExitGuard(ResourceKey<Level> dimension, Portal portal,
                             long startedAt) { }

    private record ApproachCache(long tick, boolean dryContact) { }

    private record PositionSample(ResourceKey<Level> dimension, Vec3 center) { }
}
