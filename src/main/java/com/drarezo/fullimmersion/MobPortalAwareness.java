/*
 * Lets server-side hostile mobs notice and fight players on the far side of portals, or walk
 * through a portal to reach them. State for each mob lives in weak maps: a combat lock on one
 * portal and player, a pursuit route to one portal, melee and ranged cooldown times, and
 * short-lived raycast results. On each tick an existing lock is driven first, then an existing
 * route. Otherwise, only on the mob's staggered scan tick, nearby portals are gathered and the
 * nearest player seen through one is faced, attacked and locked onto. Failing that, the cheapest
 * reachable route is chosen and walked.
 */
package com.drarezo.fullimmersion;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class MobPortalAwareness {
    /**
     * Routes and combat locks both expire ROUTE_LIFETIME game ticks after they were last set.
     */
    private static final Map<Mob, PursuitRoute> ROUTES = new WeakHashMap<>();
    private static final Map<Mob, CombatLock> COMBAT_LOCKS = new WeakHashMap<>();
    /**
     * Game time of the last successful melee hit and of the last ranged shot, which drive the 20
     * and 40 tick cooldowns.
     */
    private static final Map<Mob, Long> LAST_MELEE = new WeakHashMap<>();
    private static final Map<Mob, Long> LAST_RANGED = new WeakHashMap<>();
    /**
     * Raycast outcomes reused for VISIBILITY_RECHECK_TICKS ticks, so a locked mob does not trace
     * through the portal on every tick.
     */
    private static final Map<Mob, VisibilityCache> VISIBILITY_CACHE = new WeakHashMap<>();
    private static final long ROUTE_LIFETIME = 200L;
    private static final int VISIBILITY_RECHECK_TICKS = 5;
    private static final int NAVIGATION_REISSUE_TICKS = 10;

    private MobPortalAwareness() {
    }

    /**
     * Drops the route, lock and cached visibility tied to the old side of the portal and halts the
     * current path; the cooldown times are kept, so attack cooldowns carry over the crossing.
     */
    public static void onLocalPortalTeleport(Mob mob) {
        ROUTES.remove(mob);
        COMBAT_LOCKS.remove(mob);
        VISIBILITY_CACHE.remove(mob);
        mob.getNavigation().stop();
    }

    /**
     * Runs after each entity tick, but only for an Enemy mob that is alive, has AI enabled and is
     * in a server level.
     */
    @SubscribeEvent
    public static void onLivingTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)
                || !(mob instanceof Enemy)
                || !(mob.level() instanceof ServerLevel level)
                || !mob.isAlive()
                || mob.isNoAi()) {
            return;
        }

        // combatLockActive holds the lock state from before this tick's scan. A driven route
        // returns early and skips scanning until it expires, while an active lock still lets the
        // scan below run.
        final boolean combatLockActive = driveExistingCombatLock(mob, level);
        if (!combatLockActive && driveExistingRoute(mob, level)) {
            return;
        }

        // Scans are spread over mobs by id: with an interval of 20, mob id 43 scans when game time
        // mod 20 is 3. floorMod keeps both sides non-negative even if the cast game time turns
        // negative.
        final int interval = Math.max(5, FullImmersionConfig.AI_SCAN_INTERVAL.get());
        if (Math.floorMod(mob.getId(), interval) != Math.floorMod((int) level.getGameTime(), interval)) {
            return;
        }

        final Entity currentTarget = mob.getTarget();
        // A living target in the mob's own level takes priority, so both portal states are
        // dropped.
        if (currentTarget != null && currentTarget.isAlive() && currentTarget.level() == level) {
            ROUTES.remove(mob);
            COMBAT_LOCKS.remove(mob);
            return;
        }

        final double configuredRange = FullImmersionConfig.AI_PORTAL_RANGE.get();
        final double followRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Example: configured range 32 with follow range 16 gives 16, follow range 4 gives 8, and
        // follow range 48 gives 32.
        final double range = Math.min(configuredRange, Math.max(8.0D, followRange));
        final List<Portal> portals = findNearbyPortals(mob, level, range);
        // Diagnostics cover skeletons only, matching the filter in diagnose.
        if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get() && mob instanceof AbstractSkeleton && !portals.isEmpty()) {
            diagnose(mob, "scan dimension=" + level.dimension().location() + " position=" + mob.position()
                    + " range=" + range + " portals=" + portals.size());
            for (Portal portal : portals) {
                final ServerLevel destination = destinationFor(mob, portal);
                diagnose(mob, "portal origin=" + portal.getOriginPos() + " destination=" + portal.getDestDim().location()
                        + " front=" + portal.isInFrontOfPortal(mob.getEyePosition())
                        + " destinationLoaded=" + (destination != null)
                        + " destinationPlayers=" + (destination == null ? -1 : destination.players().size()));
            }
        }
        final Optional<CombatCandidate> combat = findVisibleCombatCandidate(mob, portals, range);
        if (combat.isPresent()) {
            final CombatCandidate candidate = combat.get();
            final PortalEntityRaycast.EntityHit hit = candidate.hit();
            // The lock stores the first portal the hit passed through, and a fresh expiry is set
            // on every scan that still sees the player.
            COMBAT_LOCKS.put(mob, new CombatLock(
                    hit.portals().get(0),
                    candidate.player().getUUID(),
                    level.getGameTime() + ROUTE_LIFETIME
            ));
            mob.setAggressive(true);
            ROUTES.remove(mob);
            faceVirtualTarget(mob, hit.inverseTransformPointToSource(candidate.player().getEyePosition()));
            // tryRanged returns true on every path, so with ranged targeting on, a ranged mob
            // never reaches the melee check.
            if (mob instanceof RangedAttackMob ranged
                    && FullImmersionConfig.RANGED_TARGETING.get()
                    && tryRanged(mob, ranged, candidate.player(), hit, level)) {
                return;
            }
            // A visible player beyond melee reach falls through, so on this tick the route search
            // below may still run, since combatLockActive was read before the new lock was stored.
            if (hit.perceivedDistance() <= meleeReach(mob, candidate.player())) {
                tryMelee(mob, level, hit);
                return;
            }
        }

        if (combatLockActive) {
            return;
        }
        if (!FullImmersionConfig.MOB_PURSUIT.get()) {
            return;
        }
        // A new route is driven at once instead of waiting for the next tick.
        findBestRouteCandidate(mob, portals, range).ifPresent(candidate -> {
            ROUTES.put(mob, new PursuitRoute(
                    candidate.portal(),
                    candidate.approach(),
                    candidate.player().getUUID(),
                    level.getGameTime() + ROUTE_LIFETIME
            ));
            driveExistingRoute(mob, level);
        });
    }

    /**
     * findEntitiesRough takes a chunk radius: range 24 gives 2 chunks. Global portals are found
     * separately by distance. distinct drops a portal found by both searches.
     */
    private static List<Portal> findNearbyPortals(Mob mob, ServerLevel level, double range) {
        // The chunk search does no exact distance check, so some portals beyond range can come
        // back; the later steps measure distance themselves.
        final Stream<Portal> ordinary = McHelper
                .findEntitiesRough(Portal.class, level, mob.position(), (int) Math.ceil(range / 16.0D), portal -> true)
                .stream();
        final Stream<Portal> global = GlobalPortalStorage.getGlobalPortals(level).stream()
                .filter(portal -> portal.getDistanceToNearestPointInPortal(mob.position()) <= range);
        return Stream.concat(ordinary, global)
                .filter(portal -> portal.isPortalValid() && portal.isVisible() && portal.isInteractable())
                .distinct()
                .toList();
    }

    /**
     * Only portals whose front faces the mob's eye are used; every targetable player in each
     * destination level is tried, and the candidate with the shortest perceived distance wins, or
     * empty if none.
     */
    private static Optional<CombatCandidate> findVisibleCombatCandidate(
            Mob mob,
            List<Portal> portals,
            double range
    ) {
        return portals.stream()
                .filter(portal -> portal.isInFrontOfPortal(mob.getEyePosition()))
                .flatMap(portal -> {
                    final ServerLevel destination = destinationFor(mob, portal);
                    if (destination == null) {
                        return Stream.empty();
                    }
                    return destination.players().stream()
                            .filter(MobPortalAwareness::isTargetablePlayer)
                            .map(player -> visibleCombatCandidate(mob, portal, player, range))
                            .flatMap(Optional::stream);
                })
                .min(Comparator.comparingDouble(candidate -> candidate.hit().perceivedDistance()));
    }

    private static Optional<CombatCandidate> visibleCombatCandidate(
            Mob mob,
            Portal portal,
            ServerPlayer player,
            double range
    ) {
        // The player's eye is mapped back through the portal into the mob's space, so the length
        // checked is the distance the mob would see, with 0.5 blocks of slack.
        final Vec3 virtualEye = portal.inverseTransformPoint(player.getEyePosition());
        final Vec3 sightVector = virtualEye.subtract(mob.getEyePosition());
        if (sightVector.length() > range + 0.5D) {
            diagnose(mob, "player " + player.getGameProfile().getName()
                    + " beyond perceived range: " + sightVector.length() + " > " + range);
            return Optional.empty();
        }
        final Consumer<String> diagnostic = FullImmersionConfig.DIAGNOSTIC_LOGGING.get()
                ? message -> FullImmersion.LOGGER.info("[mob-ray:{}:{}] {}",
                        mob.getType(), mob.getId(), message)
                : null;

        // The trace must hit this player and must have crossed a portal, so a plain line of sight
        // that passes through no portal is not accepted here.
        return PortalEntityRaycast.traceToEntityThroughPortal(mob, portal, player, diagnostic)
                .filter(hit -> hit.entity() == player && hit.crossedPortal())
                .map(hit -> new CombatCandidate(player, hit));
    }

    /**
     * Only portals that teleport entities, accept this mob and face it are used; the lowest route
     * cost across all of them wins.
     */
    private static Optional<RouteCandidate> findBestRouteCandidate(Mob mob, List<Portal> portals, double range) {
        return portals.stream()
                .filter(portal -> portal.getTeleportable()
                        && portal.canTeleportEntity(mob)
                        && portal.isInFrontOfPortal(mob.getEyePosition()))
                .flatMap(portal -> candidatesForPortal(mob, portal, range).stream())
                .min(Comparator.comparingDouble(RouteCandidate::routeCost));
    }

    /**
     * One path to the approach point is computed for each portal and shared by all of its players,
     * so an unreachable entrance rules out the whole portal.
     */
    private static Optional<RouteCandidate> candidatesForPortal(Mob mob, Portal portal, double range) {
        final ServerLevel destination = destinationFor(mob, portal);
        if (destination == null || !portal.isOtherSideChunkLoaded()) {
            return Optional.empty();
        }
        final Vec3 approach = entranceApproach(mob, portal);
        final Path sourcePath = mob.getNavigation().createPath(BlockPos.containing(approach), 0);
        if (sourcePath == null || !sourcePath.canReach()) {
            return Optional.empty();
        }

        return destination.players().stream()
                .filter(MobPortalAwareness::isTargetablePlayer)
                .map(player -> createRouteCandidate(mob, portal, approach, player, range))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(RouteCandidate::routeCost));
    }

    private static Optional<RouteCandidate> createRouteCandidate(
            Mob mob,
            Portal portal,
            Vec3 approach,
            ServerPlayer player,
            double range
    ) {
        // The exit point is pushed out from the destination along the content direction by at
        // least 0.75: width 0.6 gives 0.75 and width 1.4 gives 1.4.
        final Vec3 exit = portal.getDestPos().add(portal.getContentDirection().scale(Math.max(0.75D, mob.getBbWidth())));
        if (!GravityRouteCompatibility.canShareDestinationGravity(mob, player, portal)) {
            return Optional.empty();
        }
        final double destinationDistance = exit.distanceTo(player.position());
        final double sourceDistance = mob.position().distanceTo(approach);
        // Cost is two straight-line legs, mob to entrance plus exit to player; for example 5 + 10
        // = 15 passes a range of 16.
        final double routeCost = sourceDistance + destinationDistance;
        if (routeCost > range || !isSafeVisibleExit(mob, portal, player, exit)) {
            return Optional.empty();
        }
        return Optional.of(new RouteCandidate(portal, player, approach, routeCost));
    }

    /**
     * Uses the portal's own destination world when it is a server level, otherwise looks the
     * dimension up on the server; callers treat null as having no destination.
     */
    private static ServerLevel destinationFor(Mob mob, Portal portal) {
        if (portal.getDestinationWorld() instanceof ServerLevel destination) {
            return destination;
        }
        return mob.level() instanceof ServerLevel level
                ? level.getServer().getLevel(portal.getDestDim())
                : null;
    }

    private static boolean isSafeVisibleExit(Mob mob, Portal portal, ServerPlayer player, Vec3 exit) {
        final ServerLevel destination = destinationFor(mob, portal);
        if (destination == null || !destination.isLoaded(BlockPos.containing(exit))) {
            return false;
        }

        // AABB.ofSize centres the box on the exit point, on the vertical axis too, with each side
        // at least 0.25.
        final AABB exitBox = AABB.ofSize(
                exit,
                Math.max(0.25D, mob.getBbWidth()),
                Math.max(0.25D, mob.getBbHeight()),
                Math.max(0.25D, mob.getBbWidth())
        );
        if (!destination.noCollision(exitBox)) {
            return false;
        }

        // The ray runs from eye height above the exit to the player's eye, checks block colliders
        // and ignores fluids; the exit counts only if nothing is hit.
        final var visibility = destination.clip(new ClipContext(
                exit.add(0.0D, mob.getEyeHeight(), 0.0D),
                player.getEyePosition(),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mob
        ));
        return visibility.getType() == HitResult.Type.MISS;
    }

    /**
     * Returns a standing point in front of the entrance for the mob to path to.
     */
    private static Vec3 entranceApproach(Mob mob, Portal portal) {
        final Vec3 point;
        if (Math.abs(portal.getNormal().y) < 0.5D) {
            // For a wall-like portal the point sits low in the opening: height 3 and mob height
            // 1.95 give -1.5 + min(1.5, 1.075) = -0.425 along the portal's second axis from its
            // origin.
            final double vertical = -portal.getHeight() * 0.5D
                    + Math.min(portal.getHeight() * 0.5D, mob.getBbHeight() * 0.5D + 0.1D);
            point = portal.getPointInPlane(0.0D, vertical);
        } else {
            point = portal.getOriginPos();
        }
        // Pushed out along the normal by at least 0.65: width 0.6 gives max(0.65, 0.55) = 0.65.
        return point.add(portal.getNormal().scale(Math.max(0.65D, mob.getBbWidth() * 0.5D + 0.25D)));
    }

    /**
     * Returns true while a valid route exists, which tells the caller to skip scanning; an expired
     * route, a removed portal or a portal in another level drops the route and returns false.
     */
    private static boolean driveExistingRoute(Mob mob, ServerLevel level) {
        final PursuitRoute route = ROUTES.get(mob);
        if (route == null) {
            return false;
        }
        if (route.expiresAt() < level.getGameTime()
                || route.portal().isRemoved()
                || route.portal().level() != level) {
            ROUTES.remove(mob);
            return false;
        }

        final PathNavigation navigation = mob.getNavigation();
        // Example: a movement speed of 0.23 gives 1.15, and slower mobs still move at 0.8.
        final double speed = Math.max(0.8D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 5.0D);
        // The threshold is squared, so the switch happens within about 1.73 blocks of the approach
        // point.
        if (mob.position().distanceToSqr(route.approach()) > 3.0D) {
            if (shouldReissueNavigation(mob, level, navigation)) {
                navigation.moveTo(route.approach().x, route.approach().y, route.approach().z, speed);
            }
        } else {
            // Close to the entrance: steer to a point just past the portal's centre.
            final Vec3 center = route.portal().getOriginPos()
                    .subtract(route.portal().getNormal().scale(0.35D));
            if (shouldReissueNavigation(mob, level, navigation)) {
                navigation.moveTo(center.x, center.y, center.z, speed);
            }
            // Move control is set on every call, not only on reissue ticks.
            mob.getMoveControl().setWantedPosition(center.x, center.y, center.z, speed);
        }
        return true;
    }

    /**
     * Returns true while the lock is held; each failed check releases the lock and returns false
     * so the route logic can run.
     */
    private static boolean driveExistingCombatLock(Mob mob, ServerLevel level) {
        final CombatLock lock = COMBAT_LOCKS.get(mob);
        if (lock == null) {
            return false;
        }
        if (lock.expiresAt() < level.getGameTime()
                || lock.portal().isRemoved()
                || lock.portal().level() != level) {
            releaseCombatLock(mob);
            return false;
        }

        final ServerLevel destination = destinationFor(mob, lock.portal());
        if (destination == null) {
            releaseCombatLock(mob);
            return false;
        }
        // The player is kept only as a UUID and looked up again each tick, so a player who leaves
        // the destination level ends the lock.
        final Player foundPlayer = destination.getPlayerByUUID(lock.playerId());
        if (!(foundPlayer instanceof ServerPlayer player) || !isTargetablePlayer(player)) {
            releaseCombatLock(mob);
            return false;
        }

        mob.setAggressive(true);
        final Vec3 virtualEye = lock.portal().inverseTransformPoint(player.getEyePosition());
        faceVirtualTarget(mob, virtualEye);

        final long now = level.getGameTime();
        final VisibilityCache cached = VISIBILITY_CACHE.get(mob);
        final boolean visible;
        if (cached != null
                && cached.portal() == lock.portal()
                && cached.playerId().equals(lock.playerId())
                && cached.validUntil() >= now) {
            visible = cached.visible();
        } else {
            // Here any returned hit counts as visible, with no check that it is this player or
            // that it crossed a portal, unlike the scan path.
            visible = PortalEntityRaycast.traceToEntityThroughPortal(mob, lock.portal(), player, null).isPresent();
            VISIBILITY_CACHE.put(mob, new VisibilityCache(
                    lock.portal(), lock.playerId(), visible, now + VISIBILITY_RECHECK_TICKS
            ));
        }

        // A visible target makes the mob hold still if it can attack from here: a ranged mob, or a
        // melee mob within reach. A melee mob beyond reach keeps its own path toward the portal.
        // Attacks happen only on scan ticks.
        if (visible) {
            if (mob instanceof RangedAttackMob && FullImmersionConfig.RANGED_TARGETING.get()
                    || mob.getEyePosition().distanceTo(virtualEye) <= meleeReach(mob, player)) {
                mob.getNavigation().stop();
            }
            return true;
        }

        // An unseen target sends the mob toward a spot in front of the portal from which it may
        // see through.
        final Vec3 firingPosition = firingPosition(mob, lock.portal(), virtualEye);
        final double speed = Math.max(0.8D, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * 5.0D);
        if (shouldReissueNavigation(mob, level, mob.getNavigation())) {
            mob.getNavigation().moveTo(firingPosition.x, firingPosition.y, firingPosition.z, speed);
        }
        mob.getMoveControl().setWantedPosition(firingPosition.x, firingPosition.y, firingPosition.z, speed);
        return true;
    }

    /**
     * Aggression is cleared only when the mob has no target of its own.
     */
    private static void releaseCombatLock(Mob mob) {
        COMBAT_LOCKS.remove(mob);
        VISIBILITY_CACHE.remove(mob);
        if (mob.getTarget() == null) {
            mob.setAggressive(false);
        }
    }

    /**
     * A floor or ceiling portal reuses the entrance approach point.
     */
    private static Vec3 firingPosition(Mob mob, Portal portal, Vec3 virtualTargetEye) {
        if (Math.abs(portal.getNormal().y) >= 0.5D) {
            return entranceApproach(mob, portal);
        }

        final Vec3 aperturePoint = portal.getNearestPointInPortal(virtualTargetEye);
        // Example: width 0.6 gives max(1.25, 1.2) = 1.25 blocks in front of the portal.
        final double standOff = Math.max(1.25D, mob.getBbWidth() * 0.5D + 0.9D);
        // Stand in front of the aperture point nearest the target, with eyes at its height.
        return aperturePoint
                .add(portal.getNormal().scale(standOff))
                .add(0.0D, -mob.getEyeHeight(), 0.0D);
    }

    /**
     * True when the path has finished, or once every 10 ticks staggered by id: mob id 27 reissues
     * when game time mod 10 is 7.
     */
    private static boolean shouldReissueNavigation(Mob mob, ServerLevel level, PathNavigation navigation) {
        return navigation.isDone()
                || Math.floorMod((int) level.getGameTime(), NAVIGATION_REISSUE_TICKS)
                == Math.floorMod(mob.getId(), NAVIGATION_REISSUE_TICKS);
    }

    private static void faceVirtualTarget(Mob mob, Vec3 virtualTarget) {
        final Vec3 delta = virtualTarget.subtract(mob.getEyePosition());
        final double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Subtracting 90 turns the atan2 angle into Minecraft yaw: a target straight along +Z
        // gives atan2(1, 0) = 90, so yaw is 0.
        final float yaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90.0F;
        final float pitch = (float) -(Mth.atan2(delta.y, horizontal) * Mth.RAD_TO_DEG);

        // The rotations are also written directly, so the mob faces the target this tick instead
        // of waiting for the look control to turn.
        mob.getLookControl().setLookAt(virtualTarget.x, virtualTarget.y, virtualTarget.z, 90.0F, 90.0F);
        mob.setYRot(yaw);
        mob.setYHeadRot(yaw);
        mob.yBodyRot = yaw;
        mob.setXRot(pitch);
    }

    private static void tryMelee(Mob mob, ServerLevel level, PortalEntityRaycast.EntityHit hit) {
        final long now = level.getGameTime();
        // The default is half of Long.MIN_VALUE, so now - last cannot overflow and the first
        // attack is never blocked.
        final long last = LAST_MELEE.getOrDefault(mob, Long.MIN_VALUE / 2L);
        if (now - last < 20L) {
            return;
        }
        // The time is stored only after a successful attack, so a failed attempt can retry on the
        // next scan.
        if (PortalCombatService.tryMobAttack(mob, hit)) {
            LAST_MELEE.put(mob, now);
            mob.swing(InteractionHand.MAIN_HAND);
        }
    }

    private static boolean tryRanged(
            Mob mob,
            RangedAttackMob ranged,
            ServerPlayer player,
            PortalEntityRaycast.EntityHit hit,
            ServerLevel level
    ) {
        final long now = level.getGameTime();
        final long last = LAST_RANGED.getOrDefault(mob, Long.MIN_VALUE / 2L);
        // A shot still cooling down returns true, so the caller returns without trying melee.
        if (now - last < 40L) {
            return true;
        }

        final Vec3 virtualTarget = hit.inverseTransformPointToSource(player.getEyePosition());
        // Invisible stand-in placed at the player's position as seen through the portal, used as the aim target.
        final ArmorStand aimProxy = new ArmorStand(
                level,
                virtualTarget.x,
                virtualTarget.y - player.getEyeHeight(),
                virtualTarget.z
        );
        aimProxy.setInvisible(true);
        final double followRange = Math.max(1.0D, mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        // Example: a distance of 12 with follow range 16 gives 0.75, capped at 1.
        final float distanceFactor = (float) Math.min(1.0D, mob.distanceTo(aimProxy) / followRange);
        mob.getLookControl().setLookAt(virtualTarget.x, virtualTarget.y, virtualTarget.z, 30.0F, 30.0F);
        ranged.performRangedAttack(aimProxy, distanceFactor);
        LAST_RANGED.put(mob, now);
        mob.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /**
     * Alive players count only when they are in neither spectator nor creative mode.
     */
    private static boolean isTargetablePlayer(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    private static void diagnose(Mob mob, String message) {
        if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get() && mob instanceof AbstractSkeleton) {
            FullImmersion.LOGGER.info("[mob-scan:{}:{}] {}", mob.getType(), mob.getId(), message);
        }
    }

    /**
     * Example: two widths of 0.6 give 0.3 + 0.3 + 1.5 = 2.1, raised to the 2.5 floor, while a mob
     * 1.4 wide gives 2.5 against the same player.
     */
    private static double meleeReach(Mob mob, Entity target) {
        return Math.max(2.5D, mob.getBbWidth() * 0.5D + target.getBbWidth() * 0.5D + 1.5D);
    }

    /**
     * approach is the standing point in front of the entrance, and expiresAt is a game time.
     */
    private record PursuitRoute(Portal portal, Vec3 approach, UUID playerId, long expiresAt) {
    }

    private record CombatLock(Portal portal, UUID playerId, long expiresAt) {
    }

    /**
     * A cached result is reused only for the same portal and player while validUntil is at or
     * after the current game time.
     */
    private record VisibilityCache(Portal portal, UUID playerId, boolean visible, long validUntil) {
    }

    private record RouteCandidate(Portal portal, ServerPlayer player, Vec3 approach, double routeCost) {
    }

    private record CombatCandidate(ServerPlayer player, PortalEntityRaycast.EntityHit hit) {
    }
}
