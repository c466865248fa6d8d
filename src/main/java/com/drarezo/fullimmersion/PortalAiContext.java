/*
 * Lets server mobs sense and chase players who stand on the far side of a portal, by mapping each
 * player's feet, eye and view back through the portal into the mob's own space as a Projection.
 * begin builds a thread-local State for one mob from three sources: its active route (refreshed,
 * or held over a short grace window), and a candidate scan cached per mob on a staggered interval.
 * While that State is set, projectionFor, currentMob, appendRemotePlayers, the navigation helpers
 * and isProjectedMeleeValid answer from it on the same thread. finishAi then records the chosen
 * route, grace and pending target and clears the State, so each begin must be paired with a later
 * finishAi on that thread. Per-mob data that lasts across ticks sits in weak-keyed maps, and the
 * player list is grouped by dimension once per overworld tick.
 */
package com.drarezo.fullimmersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class PortalAiContext {
    /**
     * A route marked at tick 100 expires at 112, and isGraceUsable accepts it through tick 112
     * inclusive because it compares with >=.
     */
    private static final long ROUTE_GRACE_TICKS = 12L;
    /**
     * Holds the State of the mob whose AI is running on this thread; begin sets it and
     * clearCurrent removes it.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * The thread that last set a State; projectionFor and appendRemotePlayers return nothing on
     * any other thread. It is volatile so reads from other threads see the latest write.
     */
    private static volatile Thread projectionThread;
    /**
     * Each of these per-mob maps has weak keys, so an entry goes away once its mob is no longer
     * strongly reachable elsewhere.
     */
    private static final Map<Mob, Projection> ACTIVE_ROUTES = new WeakHashMap<>();
    private static final Map<Mob, CandidateCache> CANDIDATE_CACHE = new WeakHashMap<>();
    private static final Map<Mob, PendingTarget> PENDING_TARGETS = new WeakHashMap<>();
    private static final Map<Mob, RouteGrace> ROUTE_GRACE = new WeakHashMap<>();
    /**
     * The server and overworld game time that playersByDimension was built for; a lookup with the
     * same pair reuses the snapshot.
     */
    private static MinecraftServer playerSnapshotServer;
    private static long playerSnapshotTick = Long.MIN_VALUE;
    private static Map<ResourceKey<Level>, List<ServerPlayer>> playersByDimension = Map.of();

    private PortalAiContext() {
    }

    /**
     * Drops every per-mob entry and any State that belongs to this mob, so the next begin starts
     * with no route, cache, pending target or grace.
     */
    public static void onLocalPortalTeleport(Mob mob) {
        ACTIVE_ROUTES.remove(mob);
        CANDIDATE_CACHE.remove(mob);
        PENDING_TARGETS.remove(mob);
        ROUTE_GRACE.remove(mob);
        State state = CURRENT.get();
        if (state != null && state.mob == mob) {
            clearCurrent();
        }
    }

    /**
     * With no live, unsuspended State for this mob, or no projection for this player, falls back
     * to a plain same-level check. Otherwise the player counts as in melee reach only when a trace
     * through the projection's portal hits it within projectedMeleeReach.
     */
    public static boolean isProjectedMeleeValid(Mob mob, ServerPlayer player) {
        State state = CURRENT.get();
        if (state == null || state.suspended || state.mob != mob) {
            return mob.level() == player.level();
        }
        Projection projection = state.projections.get(player);
        if (projection == null) {
            return mob.level() == player.level();
        }
        // The trace runs with projection suspended, so projectionFor, currentMob and
        // appendRemotePlayers give real-world answers while it runs.
        return withoutProjection(() -> PortalEntityRaycast.traceToEntityThroughPortal(
                mob,
                projection.portal(),
                player,
                null
        ).filter(hit -> hit.perceivedDistance() <= projectedMeleeReach(mob, player)).isPresent());
    }

    /**
     * For two 0.6-wide entities, 0.3 + 0.3 + 1.5 = 2.1, which is raised to the 2.5 floor; a
     * 2.0-wide mob against a 0.6-wide player gets 1.0 + 0.3 + 1.5 = 2.8.
     */
    private static double projectedMeleeReach(Mob mob, Entity target) {
        return Math.max(2.5D, mob.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D + 1.5D);
    }

    /**
     * Gathers this tick's projections in a fixed order: the active route first (refreshed, or its
     * grace copy), then unused cached scan results, at most one per player.
     */
    public static void begin(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)
                || mob.isNoAi()
                || !mob.isAlive()
                || !isPortalTargetingMob(mob)
                || !(FullImmersionConfig.MOB_MELEE.get()
                || FullImmersionConfig.RANGED_TARGETING.get()
                || FullImmersionConfig.MOB_PURSUIT.get())) {
            // Clearing here keeps a State left by an earlier mob on this thread from leaking into
            // this mob's AI.
            clearCurrent();
            return;
        }

        List<Projection> projections = null;
        /*
         * Keep the player the mob already targets, or the player of a route
         * still within its grace window, so a briefly failing route does not
         * drop the target.
         */
        ServerPlayer retainedPlayer = mob.getTarget() instanceof ServerPlayer player ? player : null;
        Projection retainedProjection = null;
        Projection active = ACTIVE_ROUTES.get(mob);
        // A route's player is kept only when the mob has no player target of its own and the
        // route's grace still holds.
        if (retainedPlayer == null && active != null && isGraceUsable(mob, active, level.getGameTime())) {
            retainedPlayer = active.player();
        }
        if (active != null) {
            // A refreshed route renews its grace window at once, so a route that keeps refreshing
            // never runs out.
            Projection refreshed = refreshProjection(mob, active);
            if (refreshed != null) {
                projections = new ArrayList<>(2);
                projections.add(refreshed);
                ACTIVE_ROUTES.put(mob, refreshed);
                markGrace(mob, refreshed, level.getGameTime());
                if (retainedPlayer == refreshed.player()) {
                    retainedProjection = refreshed;
                }
            } else {
                // The grace copy is used only when the retained player is the route's own player,
                // and it carries the positions stored when grace was last marked.
                Projection grace = graceProjection(mob, active, retainedPlayer, level.getGameTime());
                if (grace != null) {
                    // Fall back to the last projection recorded for the grace window.
                    projections = new ArrayList<>(2);
                    projections.add(grace);
                    ACTIVE_ROUTES.put(mob, grace);
                    retainedProjection = grace;
                    retainedPlayer = grace.player();
                } else {
                    // Neither a refresh nor grace kept the route, so both the route and its grace
                    // are dropped.
                    ACTIVE_ROUTES.remove(mob);
                    ROUTE_GRACE.remove(mob);
                }
            }
        }
        // The interval has a floor of 10 ticks. With interval 20 and mob id 45, floorMod gives 5,
        // so the mob scans on ticks 105, 125 and so on. Pending combat memory lets it scan on any
        // tick once the cache has expired.
        int interval = Math.max(10, FullImmersionConfig.AI_SCAN_INTERVAL.get());
        CandidateCache cached = CANDIDATE_CACHE.get(mob);
        boolean cacheExpired = cached == null || cached.expiresAt() <= level.getGameTime();
        boolean acquisitionTick = cacheExpired && (CrossPortalCombatMemory.hasPending(mob)
                || Math.floorMod(mob.getId(), interval)
                == Math.floorMod((int) level.getGameTime(), interval));
        if (acquisitionTick) {
            List<Projection> scanned = scanProjections(mob, level);
            // The cache expires at gameTime + interval, the mob's next staggered tick, which
            // scans again.
            cached = new CandidateCache(scanned, level.getGameTime() + interval);
            CANDIDATE_CACHE.put(mob, cached);
        }
        if (cached != null) {
            // An expired cache on a tick without a scan is discarded and adds nothing.
            if (cached.expiresAt() <= level.getGameTime()) {
                CANDIDATE_CACHE.remove(mob);
            } else {
                for (Projection projection : cached.projections()) {
                    // Any cached entry for the active route's player is skipped, even when that
                    // route was just dropped, so that player is only reachable through the
                    // refreshed or grace projection on this tick.
                    if (!isProjectionUsable(mob, projection)
                            || active != null && active.player() == projection.player()) {
                        continue;
                    }
                    if (projections == null) {
                        projections = new ArrayList<>(Math.max(2, cached.projections().size()));
                    }
                    // Players are compared by reference, which keeps one projection per player
                    // and, since the active route comes first, lets it win.
                    boolean alreadyPresent = false;
                    for (Projection existing : projections) {
                        if (existing.player() == projection.player()) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (!alreadyPresent) {
                        projections.add(projection);
                    }
                }
            }
        }
        // Runs before the empty check below, so it happens whether or not any projection was
        // found.
        CrossPortalCombatMemory.restoreBeforeAi(mob);
        if (projections == null || projections.isEmpty()) {
            clearCurrent();
            return;
        }
        // If the mob already targets a projected player, that projection becomes the stored route
        // even before finishAi.
        for (Projection projection : projections) {
            if (mob.getTarget() == projection.player()) {
                ACTIVE_ROUTES.put(mob, projection);
            }
        }
        // Keyed by player reference, in line with the dedupe above; projectionFor and
        // appendRemotePlayers read this map.
        Map<ServerPlayer, Projection> byPlayer = new IdentityHashMap<>();
        projections.forEach(projection -> byPlayer.put(projection.player(), projection));
        if (retainedProjection == null && retainedPlayer != null) {
            retainedProjection = byPlayer.get(retainedPlayer);
        }
        CURRENT.set(new State(mob, byPlayer, retainedPlayer, retainedProjection));
        projectionThread = Thread.currentThread();
        // Runs after CURRENT is set, so any gaze check it calls can see this tick's State.
        applySpecialLookTriggers(mob, projections);
    }

    private static boolean isPortalTargetingMob(Mob mob) {
        /*
         * Monsters always take part; other mobs only while they already have
         * a route, pending combat memory or a player target.
         */
        return mob.getType().getCategory() == MobCategory.MONSTER
                || ACTIVE_ROUTES.containsKey(mob)
                || CrossPortalCombatMemory.hasPending(mob)
                || mob.getTarget() instanceof ServerPlayer;
    }

    /**
     * Checks liveness and whether the portal still leads to the player's current dimension, but
     * not range or line of sight; those are checked only when a projection is built.
     */
    private static boolean isProjectionUsable(Mob mob, Projection projection) {
        return projection.player().isAlive()
                && !projection.player().isSpectator()
                && !projection.portal().isRemoved()
                && projection.portal().isPortalValid()
                && projection.portal().level() == mob.level()
                && projection.portal().getDestDim().equals(projection.player().level().dimension());
    }

    /**
     * Acts only on an enderman with no target. The first projected player the gaze check accepts
     * becomes its target, with stare and persistent anger aimed at that player's UUID; the break
     * stops it at one player.
     */
    private static void applySpecialLookTriggers(Mob mob, List<Projection> projections) {
        if (!(mob instanceof EnderMan enderman) || enderman.getTarget() != null) {
            return;
        }
        for (Projection projection : projections) {
            if (PortalGazeCompatibility.isLookingAtEndermanThroughPortal(
                    enderman,
                    projection.player()
            )) {
                enderman.setTarget(projection.player());
                enderman.setBeingStaredAt();
                enderman.startPersistentAngerTimer();
                enderman.setPersistentAngerTarget(projection.player().getUUID());
                break;
            }
        }
    }

    /**
     * Closes the tick that begin opened. It keeps a projected target's route and grace and queues
     * a pending target. Any other target, or none, drops the route and the pending target. The
     * State is cleared on every path.
     */
    public static void finishAi(Mob mob) {
        State state = CURRENT.get();
        if (state != null && state.mob == mob) {
            LivingEntity target = mob.getTarget();
            // If the AI left the mob with no target but the retained route still checks out, the
            // retained player is put back as target before the route is recorded.
            if (target == null
                    && state.retainedPlayer != null
                    && state.retainedProjection != null
                    && isProjectionUsable(mob, state.retainedProjection)) {
                mob.setTarget(state.retainedPlayer);
                target = state.retainedPlayer;
            }
            if (target instanceof ServerPlayer player) {
                Projection projection = state.projections.get(player);
                if (projection != null) {
                    ACTIVE_ROUTES.put(mob, projection);
                    markGrace(mob, projection, mob.level().getGameTime());
                    CrossPortalCombatMemory.clearIfTargeted(mob, player);
                    // The pending target lets restoreVanillaTarget put the player back if the mob
                    // later ends up with no target.
                    PENDING_TARGETS.put(mob, new PendingTarget(player, projection.portal()));
                } else {
                    // A player target with no projection is being reached directly, so no portal
                    // route is kept for it.
                    ACTIVE_ROUTES.remove(mob);
                    PENDING_TARGETS.remove(mob);
                }
            } else {
                ACTIVE_ROUTES.remove(mob);
                PENDING_TARGETS.remove(mob);
            }
            clearCurrent();
        } else {
            // A State for another mob, or none at all, is still cleared so nothing carries over.
            clearCurrent();
        }
    }

    public static void restoreVanillaTarget(Mob mob) {
        // The pending entry is removed whether or not it is used, so it can restore a target at
        // most once.
        PendingTarget pending = PENDING_TARGETS.remove(mob);
        if (pending == null || mob.getTarget() != null) {
            return;
        }
        ServerPlayer player = pending.player();
        Portal portal = pending.portal();
        // These are the same liveness and destination checks as isProjectionUsable, applied to the
        // stored player and portal; if any fails, the route is dropped as well.
        if (player.isAlive()
                && !player.isSpectator()
                && portal.isPortalValid()
                && !portal.isRemoved()
                && portal.level() == mob.level()
                && portal.getDestDim().equals(player.level().dimension())) {
            mob.setTarget(player);
        } else {
            ACTIVE_ROUTES.remove(mob);
        }
    }

    /**
     * True only while a live, unsuspended State for this mob has a retained player that is alive
     * and not a spectator, and whose route is usable now or still within grace.
     */
    public static boolean shouldRetainTargetDuringAi(Mob mob) {
        State state = CURRENT.get();
        return state != null
                && state.mob == mob
                && !state.suspended
                && state.retainedPlayer != null
                && state.retainedPlayer.isAlive()
                && !state.retainedPlayer.isSpectator()
                && state.retainedProjection != null
                && (isProjectionUsable(mob, state.retainedProjection)
                || isGraceUsable(mob, state.retainedProjection, mob.level().getGameTime()));
    }

    /**
     * Returns a projection only for a player, only on the thread that ran begin, and only while
     * projection is not suspended.
     */
    public static Projection projectionFor(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return null;
        }
        if (projectionThread != Thread.currentThread()) {
            return null;
        }
        State state = CURRENT.get();
        return state == null || state.suspended ? null : state.projections.get(player);
    }

    public static Mob currentMob() {
        State state = CURRENT.get();
        return state == null || state.suspended ? null : state.mob;
    }

    /**
     * Gives the block just off the portal's nearest point along its normal. A 0.6-wide mob gets
     * 0.3 + 0.35 = 0.65, raised to the 0.75 floor; a 1.4-wide mob gets 1.05.
     */
    public static BlockPos portalApproachFor(Entity target) {
        Projection projection = projectionFor(target);
        Mob mob = currentMob();
        if (projection == null || mob == null) {
            return null;
        }
        Vec3 nearest = projection.portal().getNearestPointInPortal(mob.position());
        Vec3 front = nearest.add(projection.portal().getNormal().scale(
                Math.max(0.75D, mob.getBbWidth() * 0.5D + 0.35D)
        ));
        return BlockPos.containing(front);
    }

    /**
     * Gives the block on the other side of the portal plane, opposite the normal. A 0.6-wide mob
     * is sent 1.1 blocks past the nearest portal point.
     */
    public static BlockPos portalThroughFor(Entity target) {
        Projection projection = projectionFor(target);
        Mob mob = currentMob();
        if (projection == null || mob == null) {
            return null;
        }
        Vec3 nearest = projection.portal().getNearestPointInPortal(mob.position());
        Vec3 through = nearest.subtract(projection.portal().getNormal().scale(
                Math.max(1.0D, mob.getBbWidth() + 0.5D)
        ));
        return BlockPos.containing(through);
    }

    /**
     * Navigates toward a point in front of the portal while the mob is still
     * away from it; once close, steers to a point beyond the portal plane.
     * Returns null when the target has no projection for the current mob.
     */
    public static Boolean navigateTowardPortal(Entity target, double speed) {
        // The Boolean return lets null mean "no projection applies", apart from a path result.
        Projection projection = projectionFor(target);
        Mob mob = currentMob();
        if (projection == null || mob == null) {
            return null;
        }
        Portal portal = projection.portal();
        Vec3 nearest = portal.getNearestPointInPortal(mob.position());
        double distance = mob.position().distanceTo(nearest);
        Vec3 normal = portal.getNormal();
        // For a 0.6-wide mob the switch happens at 1.35 blocks from the portal; a 1.4-wide mob
        // switches at 2.0.
        if (distance > Math.max(1.35D, mob.getBbWidth() + 0.6D)) {
            Vec3 front = nearest.add(normal.scale(
                    Math.max(0.7D, mob.getBbWidth() * 0.5D + 0.3D)
            ));
            return mob.getNavigation().moveTo(front.x, front.y, front.z, speed);
        }
        Vec3 through = nearest.subtract(normal.scale(
                Math.max(1.0D, mob.getBbWidth() + 0.5D)
        ));
        // The wanted position is set directly, so the move control heads for the point even when
        // moveTo rejects the path; within 2.0 blocks the call still reports success.
        mob.getMoveControl().setWantedPosition(through.x, through.y, through.z, speed);
        boolean pathAccepted = mob.getNavigation().moveTo(through.x, through.y, through.z, speed);
        return pathAccepted || distance < 2.0D;
    }

    /**
     * Moves a route from one mob instance to another and rebuilds it for the destination's
     * dimension. Grace and pending-target entries are not moved. Both candidate caches are
     * cleared, so the destination rescans on its next acquisition tick.
     */
    public static void transferMobState(Mob source, Mob destination) {
        Projection route = ACTIVE_ROUTES.remove(source);
        if (route != null) {
            Projection transferred = transferRouteToDestination(source, destination, route);
            if (transferred != null) {
                ACTIVE_ROUTES.put(destination, transferred);
            }
        }
        CANDIDATE_CACHE.remove(source);
        CANDIDATE_CACHE.remove(destination);
        CrossPortalCombatMemory.transfer(source, destination);
    }

    /**
     * Rebuilds a route for the mob in its new dimension through a portal that
     * leads back toward the previous portal's dimension. Returns null when the
     * player is now in the mob's dimension or no such portal is found.
     */
    private static Projection transferRouteToDestination(
            Mob source,
            Mob destination,
            Projection route
    ) {
        // If the player is already in the destination mob's level, no portal route is needed.
        if (!(destination.level() instanceof ServerLevel destinationLevel)
                || route.player().level() == destination.level()) {
            return null;
        }
        Portal reverse = findReversePortal(destinationLevel, route.portal(), destination);
        if (reverse == null) {
            return null;
        }
        return createProjection(destination, reverse, route.player(), portalRange(destination));
    }

    private static Portal findReversePortal(
            ServerLevel level,
            Portal previousPortal,
            Mob mob
    ) {
        // A 3 by 4 portal gets the 8.0 floor and a 10-wide portal gets 14.0. The rough search's
        // chunk radius is range / 16 truncated, so 0 for any range below 16. Global portals are
        // instead filtered by their exact distance to the expected origin.
        double range = Math.max(8.0D, Math.max(previousPortal.getWidth(),
                previousPortal.getHeight()) + 4.0D);
        Vec3 expectedOrigin = previousPortal.getDestPos();
        // A candidate must lead back to the previous portal's dimension and have the mob's eye in
        // front of it; the one closest to the previous portal's destination point wins.
        return Stream.concat(
                        McHelper.findEntitiesRough(
                                Portal.class,
                                level,
                                expectedOrigin,
                                (int) (range / 16.0D),
                                portal -> true
                        ).stream(),
                        GlobalPortalStorage.getGlobalPortals(level).stream()
                                .filter(portal -> portal.getDistanceToNearestPointInPortal(
                                        expectedOrigin
                                ) <= range)
                )
                .filter(portal -> portal.isPortalValid()
                        && !portal.isRemoved()
                        && portal.isVisible()
                        && portal.isInteractable()
                        && portal.getDestDim().equals(previousPortal.level().dimension())
                        && portal.isInFrontOfPortal(mob.getEyePosition()))
                .min(Comparator.comparingDouble(
                        portal -> portal.getDistanceToNearestPointInPortal(expectedOrigin)
                ))
                .orElse(null);
    }

    /**
     * Adds the current mob's projected players to a level's player list, so code that walks that
     * list during the mob's AI also finds them. Outside the projection thread, a suspended State
     * or the mob's own level, the input list comes back unchanged.
     */
    public static List<ServerPlayer> appendRemotePlayers(
            ServerLevel level,
            List<ServerPlayer> localPlayers
    ) {
        if (projectionThread != Thread.currentThread()) {
            return localPlayers;
        }
        State state = CURRENT.get();
        if (state == null
                || state.suspended
                || state.mob.level() != level
                || state.projections.isEmpty()) {
            return localPlayers;
        }
        List<ServerPlayer> combined = new ArrayList<>(
                localPlayers.size() + state.projections.size()
        );
        combined.addAll(localPlayers);
        for (ServerPlayer player : state.projections.keySet()) {
            if (!combined.contains(player)) {
                combined.add(player);
            }
        }
        return combined;
    }

    /**
     * projectionThread is reset only if this thread owns it, so clearing on one thread leaves
     * another thread's marker alone.
     */
    private static void clearCurrent() {
        CURRENT.remove();
        if (projectionThread == Thread.currentThread()) {
            projectionThread = null;
        }
    }

    /**
     * Accepts a target either through a ray trace via the portal or, failing that, by the nearness
     * of its projection to the portal.
     */
    public static boolean hasPortalLineOfSight(
            Mob mob,
            Entity target,
            Projection projection
    ) {
        boolean visible = withoutProjection(() -> PortalEntityRaycast.traceToEntityThroughPortal(
                mob,
                projection.portal(),
                target,
                null
        ).isPresent());
        if (visible) {
            return true;
        }
        // Otherwise accept a target whose projection sits close to the portal plane and aperture.
        Portal portal = projection.portal();
        // For a 0.6-wide, 1.8-tall player, the virtual eye must be within 1.35 of the plane and
        // the virtual feet within 1.8 of the aperture.
        double planeDistance = Math.abs(
                portal.getDistanceToPlane(projection.virtualEyePosition())
        );
        double apertureDistance = portal.getDistanceToNearestPointInPortal(
                projection.virtualPosition()
        );
        return planeDistance <= Math.max(1.25D, target.getBbWidth() + 0.75D)
                && apertureDistance <= Math.max(1.75D, target.getBbHeight());
    }

    /**
     * Runs the supplier with the State suspended. The old flag is restored in finally, so nested
     * calls and exceptions leave the State as they found it; with no State, the supplier simply
     * runs.
     */
    private static <T> T withoutProjection(Supplier<T> supplier) {
        State state = CURRENT.get();
        if (state == null) {
            return supplier.get();
        }
        boolean previous = state.suspended;
        state.suspended = true;
        try {
            return supplier.get();
        } finally {
            state.suspended = previous;
        }
    }

    /**
     * For each portal near the mob that the mob stands in front of, projects every player in that
     * portal's destination dimension. It keeps the shortest perceived route per player, drops
     * players better reached directly, and returns the result sorted nearest first.
     */
    private static List<Projection> scanProjections(Mob mob, ServerLevel level) {
        Map<ResourceKey<Level>, List<ServerPlayer>> players = playersByDimension(level);
        if (players.isEmpty()) {
            return List.of();
        }
        double range = portalRange(mob);
        Map<ServerPlayer, Projection> nearest = new IdentityHashMap<>();
        PortalDespawnCompatibility.sourcePortals(level).stream()
                .filter(portal -> portal.getDistanceToNearestPointInPortal(mob.position()) <= range)
                .filter(portal -> portal.isPortalValid()
                        && !portal.isRemoved()
                        && portal.isVisible()
                        && portal.isInteractable()
                        && portal.isInFrontOfPortal(mob.getEyePosition()))
                .forEach(portal -> {
                    List<ServerPlayer> destinationPlayers = players.get(portal.getDestDim());
                    if (destinationPlayers == null) {
                        return;
                    }
                    for (ServerPlayer player : destinationPlayers) {
                        Projection projection = createProjection(mob, portal, player, range);
                        if (projection == null || shouldPreferDirectRoute(mob, player, projection)) {
                            continue;
                        }
                        Projection previous = nearest.get(player);
                        if (previous == null || projection.perceivedDistance() < previous.perceivedDistance()) {
                            nearest.put(player, projection);
                        }
                    }
                });
        return nearest.values().stream()
                .sorted(Comparator.comparingDouble(Projection::perceivedDistance))
                .toList();
    }

    /**
     * The snapshot key is the server and the overworld game time, so every level ticked in the
     * same overworld tick shares one grouping. Only live non-spectators are kept, and the lists
     * and map are made unmodifiable.
     */
    private static Map<ResourceKey<Level>, List<ServerPlayer>> playersByDimension(
            ServerLevel level
    ) {
        MinecraftServer server = level.getServer();
        long gameTime = server.overworld().getGameTime();
        if (playerSnapshotServer == server && playerSnapshotTick == gameTime) {
            return playersByDimension;
        }
        Map<ResourceKey<Level>, List<ServerPlayer>> grouped = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isAlive() && !player.isSpectator()) {
                grouped.computeIfAbsent(player.level().dimension(), ignored -> new ArrayList<>())
                        .add(player);
            }
        }
        grouped.replaceAll((dimension, dimensionPlayers) -> List.copyOf(dimensionPlayers));
        playerSnapshotServer = server;
        playerSnapshotTick = gameTime;
        playersByDimension = grouped.isEmpty() ? Map.of() : Map.copyOf(grouped);
        return playersByDimension;
    }

    /**
     * The direct same-dimension route is preferred when the player is close,
     * or when it is not meaningfully longer than the portal route.
     */
    private static boolean shouldPreferDirectRoute(
            Mob mob,
            ServerPlayer player,
            Projection projection
    ) {
        // A player in another dimension has no direct route, so the portal route always stands.
        if (mob.level() != player.level()) {
            return false;
        }
        double directDistance = mob.getEyePosition().distanceTo(player.getEyePosition());
        if (directDistance <= 4.0D) {
            return true;
        }
        // Worked example: direct 10.0 against a portal route of 10.4 prefers the direct route;
        // against 9.4 the portal route stays.
        return directDistance <= projection.perceivedDistance() + 0.5D;
    }

    /**
     * Repeats the usable checks, then tries a strict projection and falls back to the lenient
     * transition projection, so a route can survive the player standing in the portal.
     */
    private static Projection refreshProjection(Mob mob, Projection existing) {
        if (!(mob.level() instanceof ServerLevel)
                || !existing.player().isAlive()
                || existing.player().isSpectator()
                || existing.portal().isRemoved()
                || !existing.portal().isPortalValid()
                || existing.portal().level() != mob.level()
                || !existing.portal().getDestDim().equals(existing.player().level().dimension())) {
            return null;
        }
        Projection strict = createProjection(mob, existing.portal(), existing.player(), portalRange(mob));
        if (strict != null) {
            return strict;
        }
        return createTransitionProjection(mob, existing.portal(), existing.player(), portalRange(mob));
    }

    private static void markGrace(Mob mob, Projection projection, long gameTime) {
        ROUTE_GRACE.put(mob, new RouteGrace(projection, gameTime + ROUTE_GRACE_TICKS));
    }

    /**
     * Returns the projection stored at the last markGrace, not the active one passed in, after
     * checking that both refer to the same player and portal.
     */
    private static Projection graceProjection(
            Mob mob,
            Projection active,
            ServerPlayer retainedPlayer,
            long gameTime
    ) {
        if (retainedPlayer != active.player() || !isGraceUsable(mob, active, gameTime)) {
            return null;
        }
        RouteGrace grace = ROUTE_GRACE.get(mob);
        return grace == null ? null : grace.projection();
    }

    /**
     * The stored grace must match this projection's player and portal by reference and not be past
     * its expiry tick, and the portal must still lead to the player's current dimension.
     */
    private static boolean isGraceUsable(Mob mob, Projection projection, long gameTime) {
        RouteGrace grace = ROUTE_GRACE.get(mob);
        return grace != null
                && grace.expiresAt() >= gameTime
                && grace.projection().player() == projection.player()
                && grace.projection().portal() == projection.portal()
                && projection.player().isAlive()
                && !projection.player().isSpectator()
                && projection.portal().isPortalValid()
                && !projection.portal().isRemoved()
                && projection.portal().level() == mob.level()
                && projection.portal().getDestDim().equals(projection.player().level().dimension());
    }

    /**
     * Looser projection for an already established route, e.g. while the
     * player is crossing the portal plane: uses a lenient ray trace and falls
     * back to the nearest aperture point when the player is close to the portal.
     */
    private static Projection createTransitionProjection(
            Mob mob,
            Portal portal,
            ServerPlayer player,
            double range
    ) {
        Vec3 actualFeet = player.position();
        Vec3 actualEye = player.getEyePosition();
        Vec3 virtualFeet = portal.inverseTransformPoint(actualFeet);
        Vec3 virtualEye = portal.inverseTransformPoint(actualEye);
        // The lenient trace tolerance for a 0.6-wide player is 0.95.
        Vec3 portalHit = portal.lenientRayTrace(
                mob.getEyePosition(),
                virtualEye,
                Math.max(0.75D, player.getBbWidth() + 0.35D)
        );
        if (portalHit == null) {
            double planeDistance = Math.abs(portal.getDistanceToPlane(virtualEye));
            double apertureDistance = portal.getDistanceToNearestPointInPortal(virtualEye);
            // For a 0.6-wide, 1.8-tall player, the fallback allows the virtual eye up to 1.45 from
            // the plane and 2.15 from the aperture.
            if (planeDistance > Math.max(1.35D, player.getBbWidth() + 0.85D)
                    || apertureDistance > Math.max(2.0D, player.getBbHeight() + 0.35D)) {
                return null;
            }
            // Anchor the route to the nearest point of the portal aperture.
            portalHit = portal.getNearestPointInPortal(virtualEye);
        }
        // The distance is measured along the bent path: mob eye to portal hit, then from that
        // hit's mapped point on the far side to the player's actual eye.
        double perceivedDistance = mob.getEyePosition().distanceTo(portalHit)
                + portal.transformPoint(portalHit).distanceTo(actualEye);
        if (perceivedDistance > range) {
            return null;
        }
        Vec3 virtualView = portal.inverseTransformLocalVecNonScale(player.getViewVector(1.0F))
                .normalize();
        return new Projection(
                portal,
                player,
                virtualFeet,
                virtualEye,
                virtualView,
                perceivedDistance,
                true
        );
    }

    /**
     * Strict projection: the player's eye is mapped back into the portal's source space, and the
     * straight ray from the mob's eye to that point must cross the portal. With 3 blocks to the
     * hit and 5 more from the far side to the eye, the perceived distance is 8, which a range of 6
     * rejects.
     */
    private static Projection createProjection(
            Mob mob,
            Portal portal,
            ServerPlayer player,
            double range
    ) {
        if (!player.isAlive() || player.isSpectator()) {
            return null;
        }
        Vec3 actualFeet = player.position();
        Vec3 actualEye = player.getEyePosition();
        Vec3 virtualFeet = portal.inverseTransformPoint(actualFeet);
        Vec3 virtualEye = portal.inverseTransformPoint(actualEye);
        Vec3 portalHit = portal.rayTrace(mob.getEyePosition(), virtualEye);
        if (portalHit == null) {
            return null;
        }
        double perceivedDistance = mob.getEyePosition().distanceTo(portalHit)
                + portal.transformPoint(portalHit).distanceTo(actualEye);
        if (perceivedDistance > range) {
            return null;
        }
        Vec3 virtualView = portal.inverseTransformLocalVecNonScale(player.getViewVector(1.0F))
                .normalize();
        return new Projection(
                portal,
                player,
                virtualFeet,
                virtualEye,
                virtualView,
                perceivedDistance,
                false
        );
    }

    /**
     * With config 32, follow range 16 gives 16 and follow range 4 is raised to 8; with config 12,
     * a follow range of 35 is capped at 12.
     */
    private static double portalRange(Mob mob) {
        return Math.min(
                FullImmersionConfig.AI_PORTAL_RANGE.get(),
                Math.max(8.0D, mob.getAttributeValue(Attributes.FOLLOW_RANGE))
        );
    }

    /**
     * A player's feet, eye and view direction mapped into the mob's side of the portal, plus the
     * bent-path distance. transition is true only for projections from createTransitionProjection.
     */
    public record Projection(
            Portal portal,
            ServerPlayer player,
            Vec3 virtualPosition,
            Vec3 virtualEyePosition,
            Vec3 virtualViewVector,
            double perceivedDistance,
            boolean transition
    ) {
    }

    /**
     * Per-tick context of one mob. suspended is set only by withoutProjection, while projected
     * answers must be hidden.
     */
    private static final class State {
        private final Mob mob;
        private final Map<ServerPlayer, Projection> projections;
        private final ServerPlayer retainedPlayer;
        private final Projection retainedProjection;
        private boolean suspended;

        private State(
                Mob mob,
                Map<ServerPlayer, Projection> projections,
                ServerPlayer retainedPlayer,
                Projection retainedProjection
        ) {
            this.mob = mob;
            this.projections = projections;
            this.retainedPlayer = retainedPlayer;
            this.retainedProjection = retainedProjection;
        }
    }

    /**
     * The player and portal that finishAi queued for restoreVanillaTarget.
     */
    private record PendingTarget(ServerPlayer player, Portal portal) {
    }

    /**
     * Scan results with the game tick at which they stop being used.
     */
    private record CandidateCache(List<Projection> projections, long expiresAt) {
    }

    /**
     * The last route marked for a mob and the final tick at which it may stand in for a failed
     * refresh.
     */
    private record RouteGrace(Projection projection, long expiresAt) {
    }
}
