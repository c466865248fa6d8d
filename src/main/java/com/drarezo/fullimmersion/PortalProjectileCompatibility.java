/*
 * Adjusts how projectiles interact with Immersive Portals portals, using three static maps that
 * the event handlers and the public checks share. onEntityLeave records projectiles that leave a
 * server level by dimension change, and onEntityJoin turns a matching arrival within two ticks
 * into an arrival grace. markProjectileArrival and same-level redirects also grant that grace.
 * onProjectileImpact reads the grace to drop or re-resolve hits on portal surface blocks, raycasts
 * ahead to move projectiles through same-level portals, and stores each living target's impact
 * velocity. onLivingKnockBack consumes that velocity in the same tick.
 */
package com.drarezo.fullimmersion;

import com.mojang.datafixers.util.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Handles projectiles crossing Immersive Portals portals: portal surface block hits are skipped while a
 * projectile is arriving or about to pass through, entity hits lying behind a portal are redirected through it,
 * and knockback from projectile hits follows the projectile's horizontal flight direction.
 */
public final class PortalProjectileCompatibility {
    /**
     * Extra blocks past one tick of movement when looking for a portal ahead; a velocity of length
     * 2 gives a ray 3.25 blocks long.
     */
    private static final double PORTAL_LOOKAHEAD = 1.25;
    /**
     * A grace set at game time 100 expires at 103; the checks use expiresAt < now, so tick 103
     * still counts and tick 104 does not.
     */
    private static final long ARRIVAL_GRACE_TICKS = 3L;
    /**
     * Resolved once when the class loads; null when no candidate name matched, and then
     * invokeProjectileHit always returns false.
     */
    private static final Method PROJECTILE_ON_HIT = findProjectileOnHitMethod();
    /**
     * Keyed by UUID, which the copy made by a dimension change keeps while its int entity id is
     * new, so onEntityJoin matches that copy.
     */
    private static final Map<UUID, PendingTransition> PENDING = new ConcurrentHashMap<>();
    /**
     * Maps a projectile UUID to its destination dimension and last grace tick;
     * isArrivalSurfaceGrace and isRecentlyArrived drop stale entries when they read them.
     */
    private static final Map<UUID, ArrivalGrace> ARRIVALS = new ConcurrentHashMap<>();
    /**
     * Holds entity keys weakly. Entries live for at most two ticks and are consumed by the first
     * knockback that follows. Synchronized, since in single-player the client and server threads
     * both record impacts.
     */
    private static final Map<LivingEntity, ImpactDirection> IMPACTS = Collections.synchronizedMap(new WeakHashMap<>());

    private PortalProjectileCompatibility() {
    }

    /**
     * Runs at HIGHEST priority so lower-priority handlers see the cancel. Entity hits are handled
     * first; block hits go on only when they land on a recognized portal surface.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        net.minecraft.world.phys.HitResult result = event.getRayTraceResult();

        if (result instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity target) {
            // A portal between projectile and target cancels the hit even when the redirect
            // declines to move the projectile, for example when the portal leads to another level.
            if (hasPortalBeforeEntityHit(projectile, entityHit)) {
                redirectLocalPortalBeforeEntityHit(projectile, entityHit);
                event.setCanceled(true);
                diagnose("canceled pre-portal entity hit without ignoring target for " + projectile.getType());
                return;
            }

            // Saved with the current tick; onLivingKnockBack uses it only if the knockback comes
            // in this same tick.
            IMPACTS.put(target, new ImpactDirection(
                    projectile.getDeltaMovement(),
                    target.level().getGameTime()
            ));
            return;
        }

        // Anything other than a block hit on a recognized portal surface keeps its normal outcome.
        if (!(result instanceof BlockHitResult blockHit)
                || blockHit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK
                || !PortalEntityRaycast.isRecognizedPortalSurface(projectile.level(), blockHit.getBlockPos())) {
            return;
        }

        // Within the grace, an entity just past the destination surface is hit directly through
        // the reflective onHit call instead of the surface block.
        if (isArrivalSurfaceGrace(projectile, blockHit)) {
            Optional<EntityHitResult> entityHit = findEntityPastArrivalSurface(projectile);
            if (entityHit.isPresent()) {
                event.setCanceled(true);
                if (invokeProjectileHit(projectile, entityHit.get())) {
                    diagnose("resolved destination entity hit for "
                            + projectile.getType() + " target=" + entityHit.get().getEntity().getType());
                }
                return;
            }

            // No entity beyond the surface: ignore the destination portal surface while the arrival grace lasts.
            event.setCanceled(true);
            diagnose("ignored destination portal surface for " + projectile.getType());
            return;
        }

        // With near-zero velocity there is no direction to raycast, so the surface hit stands.
        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return;
        }

        Vec3 start = projectile.position();
        // For example, a projectile at (0,64,0) with velocity (0,0,3) gives end (0,64,4.25).
        Vec3 end = start.add(velocity).add(velocity.normalize().scale(PORTAL_LOOKAHEAD));
        Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                projectile.level(),
                start,
                end,
                true,
                portal -> portal.isPortalValid()
                        && portal.isVisible()
                        && portal.getTeleportable()
                        && portal.canTeleportEntity(projectile)
        );

        // The hit is canceled whenever a qualifying portal is found; if it leads to another level,
        // redirect returns without moving the projectile.
        if (portalHit.isPresent()) {
            redirectLocalProjectileThroughPortal(projectile, portalHit.get().getFirst(), portalHit.get().getSecond());
            event.setCanceled(true);
            diagnose("bypassed source portal surface for " + projectile.getType());
        }
    }

    /**
     * The entry is removed before checking, so a stale record can never affect a later knockback.
     * Velocity (3,-1,4) gives horizontal (0.6,0,0.8) and ratios (-0.6,-0.8); vanilla knockback
     * pushes against the ratio, so the target moves along the flight direction.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        ImpactDirection impact = IMPACTS.remove(event.getEntity());
        if (impact == null || impact.gameTime() != event.getEntity().level().getGameTime()) {
            return;
        }

        Vec3 horizontal = new Vec3(impact.velocity().x, 0.0, impact.velocity().z);
        // For a purely vertical shot the event keeps its own ratios.
        if (horizontal.lengthSqr() < 1.0e-8) {
            return;
        }

        horizontal = horizontal.normalize();
        event.setRatioX(-horizontal.x);
        event.setRatioZ(-horizontal.z);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Projectile) || event.getLevel().isClientSide()) {
            return;
        }

        // Only dimension-change removals are recorded; other removals such as kills or discards
        // leave no pending entry.
        if (entity.getRemovalReason() == Entity.RemovalReason.CHANGED_DIMENSION) {
            long gameTime = event.getLevel().getGameTime();
            cleanupExpired(gameTime);
            PENDING.put(entity.getUUID(), new PendingTransition(event.getLevel().dimension(), gameTime));
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Projectile projectile)
                || !(event.getLevel() instanceof ServerLevel level)
                || event.loadedFromDisk()) {
            return;
        }

        cleanupExpired(level.getGameTime());
        // Removed on lookup, so each pending entry is matched at most once.
        PendingTransition pending = PENDING.remove(projectile.getUUID());
        if (pending == null
                || level.getGameTime() - pending.gameTime() > 2L
                || pending.sourceDimension().equals(level.dimension())) {
            return;
        }

        ARRIVALS.put(projectile.getUUID(), new ArrivalGrace(level.dimension(), level.getGameTime() + ARRIVAL_GRACE_TICKS));
        diagnose("preserved transformed destination flight for " + projectile.getType() + " id=" + projectile.getId());
    }

    /**
     * Called only from the leave and join handlers with that level's game time; pending entries
     * are kept up to 20 ticks, longer than the 2-tick match window in onEntityJoin.
     */
    private static void cleanupExpired(long gameTime) {
        PENDING.entrySet().removeIf(entry -> gameTime - entry.getValue().gameTime() > 20L);
        ARRIVALS.entrySet().removeIf(entry -> gameTime > entry.getValue().expiresAt());
        // A null key can show up because the map holds its keys weakly.
        IMPACTS.entrySet().removeIf(entry -> entry.getKey() == null
                || entry.getKey().isRemoved()
                || gameTime - entry.getValue().gameTime() > 2L);
    }

    /**
     * A null source, or a source with no level, counts as a cross-dimension arrival; a source in
     * the same dimension grants nothing.
     */
    public static void markProjectileArrival(Entity source, Entity destination) {
        if (!(destination instanceof Projectile projectile)
                || !(destination.level() instanceof ServerLevel level)) {
            return;
        }

        if (source != null
                && source.level() != null
                && source.level().dimension().equals(level.dimension())) {
            return;
        }

        ARRIVALS.put(projectile.getUUID(), new ArrivalGrace(level.dimension(), level.getGameTime() + ARRIVAL_GRACE_TICKS));
        diagnose("marked immersive portals projectile arrival for "
                + projectile.getType() + " id=" + projectile.getId());
    }

    /**
     * True only on the server, for a projectile hitting a recognized portal surface, with an
     * unexpired grace recorded for the current dimension.
     */
    public static boolean isArrivalSurfaceGrace(Entity entity, BlockHitResult blockHit) {
        if (!(entity instanceof Projectile)
                || !(entity.level() instanceof ServerLevel level)
                || !PortalEntityRaycast.isRecognizedPortalSurface(level, blockHit.getBlockPos())) {
            return false;
        }

        ArrivalGrace grace = ARRIVALS.get(entity.getUUID());
        if (grace == null) {
            return false;
        }

        if (grace.expiresAt() < level.getGameTime() || !grace.dimension().equals(level.dimension())) {
            ARRIVALS.remove(entity.getUUID());
            return false;
        }

        return true;
    }

    /**
     * Same grace test as isArrivalSurfaceGrace, without the projectile or portal-surface
     * conditions.
     */
    private static boolean isRecentlyArrived(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return false;
        }

        ArrivalGrace grace = ARRIVALS.get(entity.getUUID());
        if (grace == null) {
            return false;
        }

        if (grace.expiresAt() < level.getGameTime() || !grace.dimension().equals(level.dimension())) {
            ARRIVALS.remove(entity.getUUID());
            return false;
        }

        return true;
    }

    /**
     * Works for any entity. Besides the grace, it matches an entity up to 1.5 blocks in front of a
     * valid, visible portal whose velocity has a positive dot product with the portal normal,
     * meaning it is moving out of that portal.
     */
    public static boolean shouldIgnoreArrivalSurface(Entity entity, BlockHitResult blockHit) {
        if (!PortalEntityRaycast.isRecognizedPortalSurface(entity.level(), blockHit.getBlockPos())) {
            return false;
        }

        if (isArrivalSurfaceGrace(entity, blockHit)) {
            return true;
        }

        Vec3 velocity = entity.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return false;
        }

        return entity.level()
                .getEntitiesOfClass(
                        Portal.class,
                        entity.getBoundingBox().inflate(2.0),
                        portal -> portal.isPortalValid()
                                && portal.isVisible()
                                && portal.isInFrontOfPortal(entity.position())
                                && portal.getDistanceToNearestPointInPortal(entity.position()) <= 1.5
                                && velocity.dot(portal.getNormal()) > 0.0
                )
                .stream()
                .findAny()
                .isPresent();
    }

    /**
     * Whether a projectile's hit on a portal surface block should be skipped because a traversable portal
     * lies along its path just ahead.
     */
    public static boolean shouldBypassSourceSurface(Entity entity, BlockHitResult blockHit) {
        if (!(entity instanceof Projectile)
                || !PortalEntityRaycast.isRecognizedPortalSurface(entity.level(), blockHit.getBlockPos())) {
            return false;
        }

        Vec3 velocity = entity.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return false;
        }

        Vec3 direction = velocity.normalize();
        // Starting 0.08 blocks behind the projectile lets the ray find a portal plane the
        // projectile already touches.
        Vec3 start = entity.position().subtract(direction.scale(0.08));
        Vec3 end = entity.position().add(velocity).add(direction.scale(PORTAL_LOOKAHEAD));
        return PortalRaycastCompat.raytracePortals(
                entity.level(),
                start,
                end,
                true,
                portal -> portal.isPortalValid()
                        && portal.isVisible()
                        && portal.getTeleportable()
                        && portal.canTeleportEntity(entity)
        ).isPresent();
    }

    public static boolean hasPortalBeforeEntityHit(Entity projectile, EntityHitResult entityHit) {
        if (!(projectile instanceof Projectile)) {
            return false;
        }

        // Checked before any raycast, so in the grace window no entity hit is ever discarded here.
        if (isRecentlyArrived(projectile)) {
            // A projectile that just came through a portal is not sent back through one.
            return false;
        }

        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return false;
        }

        Vec3 start = projectile.position();
        Vec3 entityLocation = entityHit.getLocation();
        double entityDistance = start.distanceTo(entityLocation);
        Vec3 end = start.add(velocity);
        // If the target is farther than one tick of travel, the ray reaches all the way to the hit
        // point.
        if (start.distanceTo(end) + 1.0e-4 < entityDistance) {
            end = entityLocation;
        }
        Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                projectile.level(),
                start,
                end,
                true,
                portal -> portal.isPortalValid()
                        && portal.isVisible()
                        && portal.getTeleportable()
                        && portal.canTeleportEntity(projectile)
        );

        if (portalHit.isEmpty()) {
            return false;
        }

        Portal portal = portalHit.get().getFirst();
        Vec3 portalPoint = portalHit.get().getSecond();
        double portalDistance = start.distanceTo(portalPoint);
        // An arrow of width 0.5 hitting a zombie of width 0.6 gets 1.15; wider pairs get their
        // summed widths.
        double tolerance = Math.max(1.15, projectile.getBbWidth() + entityHit.getEntity().getBbWidth());

        // True when the start and the entity hit point lie on opposite sides of the portal plane.
        boolean crossesPortalPlane = portal.isInFrontOfPortal(start) != portal.isInFrontOfPortal(entityLocation);
        boolean entityIsInPortalSlab = portal.getDistanceToNearestPointInPortal(entityLocation) <= tolerance;

        // The portal counts as before the entity if it is strictly closer, if the entity sits within the
        // portal slab and not meaningfully beyond the portal, or if the path to the entity crosses the portal plane.
        boolean beforeEntity = portalDistance + 1.0e-4 < entityDistance
                || (entityIsInPortalSlab && portalDistance <= entityDistance + tolerance)
                || crossesPortalPlane;

        if (beforeEntity) {
            diagnose("discarded pre-portal entity hit for "
                    + projectile.getType() + " target=" + entityHit.getEntity().getType());
        }
        return beforeEntity;
    }

    /**
     * Moves the projectile through a same-level portal found before the entity hit. Returns whether it was moved.
     */
    public static boolean redirectLocalPortalBeforeEntityHit(Entity projectile, EntityHitResult entityHit) {
        // Moves the projectile only when the portal found leads back into the same level.
        if (!(projectile instanceof Projectile actualProjectile)) {
            return false;
        }

        Optional<Pair<Portal, Vec3>> portalHit = portalBeforeEntityHit(actualProjectile, entityHit);
        if (portalHit.isEmpty()) {
            return false;
        }

        Portal portal = portalHit.get().getFirst();
        if (portal.getDestinationWorld() != projectile.level()) {
            return false;
        }

        redirectLocalProjectileThroughPortal(actualProjectile, portal, portalHit.get().getSecond());
        return true;
    }

    /**
     * Moves the projectile through a same-level portal found before the entity hit and returns the first entity
     * hit on the destination side instead, or null if there is none. Returns the given hit unchanged otherwise.
     */
    public static EntityHitResult redirectLocalPortalBeforeEntityHit(Entity projectile, EntityHitResult entityHit,
            Predicate<Entity> canHit) {
        if (!(projectile instanceof Projectile actualProjectile)) {
            return entityHit;
        }

        // A redirect here also starts an arrival grace, so the next impact check will not discard
        // an entity hit again.
        Optional<Pair<Portal, Vec3>> portalHit = portalBeforeEntityHit(actualProjectile, entityHit);
        if (portalHit.isEmpty()) {
            return entityHit;
        }

        Portal portal = portalHit.get().getFirst();
        if (portal.getDestinationWorld() != projectile.level()) {
            return entityHit;
        }

        redirectLocalProjectileThroughPortal(actualProjectile, portal, portalHit.get().getSecond());
        Vec3 velocity = actualProjectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            // After the move, near-zero velocity means nothing can be hit on the destination side,
            // so null is returned.
            return null;
        }

        Vec3 start = actualProjectile.position();
        // Looks three blocks past one tick of travel along the new direction, using the caller's
        // filter to choose targets.
        Vec3 end = start.add(velocity).add(velocity.normalize().scale(3.0));
        AABB searchBox = actualProjectile.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.25);
        EntityHitResult destinationHit = ProjectileUtil.getEntityHitResult(
                actualProjectile.level(),
                actualProjectile,
                start,
                end,
                searchBox,
                canHit
        );
        diagnose(destinationHit == null
                ? "moved local projectile through portal before wrong-side entity hit; no destination entity"
                : "moved local projectile through portal before entity hit; destination target="
                + destinationHit.getEntity().getType());
        return destinationHit;
    }

    /**
     * Uses the same ray as hasPortalBeforeEntityHit but has no arrival check and no slab or plane
     * tolerance: the portal point must be no farther than the entity hit point, plus 1.0e-4.
     */
    private static Optional<Pair<Portal, Vec3>> portalBeforeEntityHit(Projectile projectile, EntityHitResult entityHit) {
        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return Optional.empty();
        }

        Vec3 start = projectile.position();
        Vec3 entityLocation = entityHit.getLocation();
        Vec3 end = start.add(velocity);
        if (start.distanceTo(end) + 1.0e-4 < start.distanceTo(entityLocation)) {
            end = entityLocation;
        }
        Optional<Pair<Portal, Vec3>> hit = PortalRaycastCompat.raytracePortals(
                projectile.level(),
                start,
                end,
                true,
                portal -> portal.isPortalValid()
                        && portal.isVisible()
                        && portal.getTeleportable()
                        && portal.canTeleportEntity(projectile)
        );
        if (hit.isEmpty()) {
            return Optional.empty();
        }

        double portalDistance = start.distanceTo(hit.get().getSecond());
        double entityDistance = start.distanceTo(entityLocation);
        return portalDistance <= entityDistance + 1.0e-4 ? hit : Optional.empty();
    }

    private static Optional<EntityHitResult> findEntityPastArrivalSurface(Projectile projectile) {
        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return Optional.empty();
        }

        Vec3 direction = velocity.normalize();
        // The ray runs from 0.15 blocks behind the projectile to three blocks past one tick of
        // travel, so targets right at the destination surface are included.
        Vec3 start = projectile.position().subtract(direction.scale(0.15));
        Vec3 end = projectile.position().add(velocity).add(direction.scale(3.0));
        EntityHitResult nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (Entity candidate : projectile.level().getEntities(
                projectile,
                projectile.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.5),
                entity -> entity.isAlive() && entity.isPickable() && !entity.isSpectator()
                        && entity != projectile.getOwner()
        )) {
            // Each box is grown by max(0.3, pickRadius + 0.3); a pick radius of 0 gives 0.3. clip
            // returns the first point where the ray enters the grown box.
            Optional<Vec3> hit = candidate.getBoundingBox()
                    .inflate(Math.max(0.3, candidate.getPickRadius() + 0.3))
                    .clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }

            double distance = start.distanceTo(hit.get());
            // Keeps the candidate whose entry point is nearest the ray start.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new EntityHitResult(candidate, hit.get());
            }
        }

        return Optional.ofNullable(nearest);
    }

    /**
     * Teleports the projectile through a portal leading into the same server level, transforming its position
     * and velocity, and grants an arrival grace so the destination portal surface is ignored for a few ticks.
     */
    private static void redirectLocalProjectileThroughPortal(Projectile projectile, Portal portal, Vec3 portalPoint) {
        // Does nothing on the client, for a portal leading to another level, or when the velocity
        // before or after the transform is near zero.
        if (!(projectile.level() instanceof ServerLevel level)
                || portal.getDestinationWorld() != projectile.level()) {
            return;
        }

        Vec3 velocity = projectile.getDeltaMovement();
        if (velocity.lengthSqr() < 1.0e-8) {
            return;
        }

        Vec3 transformedVelocity = portal.transformLocalVec(velocity);
        if (transformedVelocity.lengthSqr() < 1.0e-8) {
            return;
        }

        Vec3 transformedDirection = transformedVelocity.normalize();
        // Placing the projectile 0.45 blocks along its new direction puts it just past the
        // destination surface.
        Vec3 destinationPoint = portal.transformPoint(portalPoint).add(transformedDirection.scale(0.45));

        projectile.setPos(destinationPoint.x, destinationPoint.y, destinationPoint.z);
        projectile.setDeltaMovement(transformedVelocity);
        // Flags the entity so the server sends its changed motion to clients.
        projectile.hurtMarked = true;
        ARRIVALS.put(projectile.getUUID(), new ArrivalGrace(level.dimension(), level.getGameTime() + ARRIVAL_GRACE_TICKS));
    }

    private static Method findProjectileOnHitMethod() {
        // Tries each name in order and keeps the first declared method that takes a HitResult.
        for (String name : new String[]{"onHit", "m_6532_"}) {
            try {
                Method method = Projectile.class.getDeclaredMethod(name, net.minecraft.world.phys.HitResult.class);
                // setAccessible is required because the method is not public.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        FullImmersion.LOGGER.warn("Could not find Projectile#onHit; destination projectile hits will fall back to vanilla collision only");
        return null;
    }

    private static boolean invokeProjectileHit(Projectile projectile, net.minecraft.world.phys.HitResult hitResult) {
        if (PROJECTILE_ON_HIT == null) {
            return false;
        }

        try {
            // Exceptions thrown by onHit itself come back as InvocationTargetException and are
            // logged, not rethrown.
            PROJECTILE_ON_HIT.invoke(projectile, hitResult);
            return true;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            FullImmersion.LOGGER.warn("Could not invoke projectile hit for {}", projectile.getType(), exception);
            return false;
        }
    }

    private static void diagnose(String message) {
        // The config value is read on every call, but callers build the message string even when
        // logging is off.
        if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get()) {
            FullImmersion.LOGGER.info("[projectile] {}", message);
        }
    }

    /**
     * Source dimension and tick of a dimension-change removal.
     */
    private record PendingTransition(ResourceKey<Level> sourceDimension, long gameTime) {
    }

    /**
     * Destination dimension and the last tick in which the grace counts.
     */
    private record ArrivalGrace(ResourceKey<Level> dimension, long expiresAt) {
    }

    /**
     * Projectile velocity at impact and the tick it was recorded in.
     */
    private record ImpactDirection(Vec3 velocity, long gameTime) {
    }
}
