/*
 * Traces a viewer's look ray through Immersive Portals portals, one straight segment per
 * dimension, to find the entity or block the viewer would perceive along it. Each segment compares
 * the nearest usable, not yet crossed portal, the first block clip and, for entity traces, the
 * nearest clipped entity hitbox, and the nearest wins. When a portal wins, the ray moves into the
 * destination level with its direction transformed, its remaining length multiplied by the portal
 * scale, and the portal appended to a chain. Results carry that chain so callers can map points
 * and vectors between the source and target frames. Boolean helpers test whether a portal lies
 * before blocks on the look ray, and a forced trace checks one given portal against one target for
 * the server line-of-sight test.
 */
package com.drarezo.fullimmersion;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Portal-aware raycaster for entity and block targets.
 *
 * <p>Each segment of the trace looks for the nearest portal, block and eligible entity. When an
 * Immersive Portals portal is reached first, the ray is converted into the destination frame and
 * the remaining distance is multiplied by the portal scale before the next segment is traced.</p>
 */
public final class PortalEntityRaycast {
    /**
     * Offset along the transformed direction added after a crossing, so the next segment starts
     * 0.035 blocks past the destination surface rather than exactly on it.
     */
    private static final double PORTAL_EPSILON = 0.035D;
    /**
     * A recognized portal-surface block hit within this distance of a segment start after a
     * crossing is ignored as an obstruction; a nether portal block 0.1 away is skipped, one 0.3
     * away still blocks.
     */
    private static final double ARRIVAL_SURFACE_GRACE = 0.25D;
    /**
     * Registry ids compared against the block at a hit position to decide whether that block is a
     * portal surface rather than a real obstruction.
     */
    private static final Set<ResourceLocation> PORTAL_SURFACE_BLOCKS = Set.of(
            ResourceLocation.fromNamespaceAndPath("immersive_portals", "nether_portal_block"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "nether_portal"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "end_portal"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "end_gateway"));

    private PortalEntityRaycast() {}

    /**
     * Finds the nearest portal-aware entity hit from the viewer's current eye position and view
     * vector.
     */
    public static Optional<EntityHit> traceFromView(Entity viewer, double maxDistance,
                                                    Predicate<Entity> targetFilter) {
        // A null diagnostic is allowed, because diagnose ignores null consumers.
        return traceFromView(viewer, maxDistance, targetFilter, null);
    }

    /**
     * Returns true when Immersive Portals sees a nearer portal surface on the viewer's current
     * source-space look ray than every solid Minecraft block in the same dimension.
     */
    public static boolean crossesPortalFromView(Entity viewer, double maxDistance) {
        Vec3 direction = viewer.getViewVector(1.0f);
        // A squared length under 1.0E-8 cannot be normalized meaningfully, so a zero view vector
        // or a non-positive distance reports no crossing.
        if (maxDistance <= 0.0D || direction.lengthSqr() < 1.0E-8D) {
            return false;
        }

        Vec3 start = viewer.getEyePosition();
        Vec3 end = start.add(direction.normalize().scale(maxDistance));
        Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                viewer.level(), start, end, true, portal -> isUsablePortal(portal, viewer));
        if (portalHit.isEmpty()) {
            return false;
        }

        // Distance is measured in source space from the eye to the point where the ray meets the
        // portal.
        double portalDistance = start.distanceTo(portalHit.get().getSecond());
        BlockHitResult blockHit = viewer.level().clip(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // With a portal present, a missed block clip or a block hit on a recognized portal-surface
        // block means nothing solid blocks the portal, whatever the block's distance.
        if (blockHit.getType() == HitResult.Type.MISS
                || isPortalSurfaceHit(viewer.level(), blockHit, portalHit.get().getFirst())) {
            return true;
        }
        // The 1.0E-5 tolerance lets a portal lying flush with a block face count as in front; a
        // portal at 3.0 and a block at 3.000005 returns true.
        return portalDistance <= start.distanceTo(blockHit.getLocation()) + 1.0E-5D;
    }

    /** Finds a portal-aware entity hit and reports each dimension-boundary decision to diagnostics. */
    public static Optional<EntityHit> traceFromView(Entity viewer, double maxDistance,
                                                    Predicate<Entity> targetFilter, Consumer<String> diagnostic) {
        Vec3 direction = viewer.getViewVector(1.0f);
        // Partial tick 1.0 uses the viewer's current view direction rather than an interpolated
        // one.
        return trace(viewer, viewer.getEyePosition(), direction, maxDistance, targetFilter, diagnostic);
    }

    /** Traces an arbitrary ray from the given start without diagnostics. */
    public static Optional<EntityHit> trace(Entity viewer, Vec3 start, Vec3 direction,
                                            double maxDistance, Predicate<Entity> targetFilter) {
        return trace(viewer, start, direction, maxDistance, targetFilter, null);
    }

    /** Traces an arbitrary ray and reports the entity, block, and portal decisions made for each segment. */
    public static Optional<EntityHit> trace(Entity viewer, Vec3 start, Vec3 direction,
                                            double maxDistance, Predicate<Entity> targetFilter, Consumer<String> diagnostic) {
        if (maxDistance <= 0.0D || direction.lengthSqr() < 1.0E-8D) {
            diagnose(diagnostic, "invalid ray distance or direction");
            return Optional.empty();
        }

        // Per-trace state: remaining is measured in the current frame's units, perceivedDistance
        // sums the unscaled source-side lengths up to each crossing, and visitedPortals stops the
        // same portal UUID from being crossed twice.
        Level level = viewer.level();
        Vec3 rayStart = start;
        Vec3 rayDirection = direction.normalize();
        double remaining = maxDistance;
        double perceivedDistance = 0.0D;
        List<Portal> portalChain = new ArrayList<>();
        Set<UUID> visitedPortals = new HashSet<>();
        int maxDepth = FullImmersionConfig.MAX_PORTAL_DEPTH.get();

        // At most maxDepth + 1 segments run, so maxDepth 2 allows two crossings; the loop also
        // ends once 0.01 or less of the ray is left, and a negative maxDepth runs no segment at
        // all.
        for (int depth = 0; depth <= maxDepth && remaining > 0.01D; depth++) {
            Vec3 rayEnd = rayStart.add(rayDirection.scale(remaining));
            // Only usable portals not yet crossed in this trace are considered, and the result
            // pairs the portal with its intersection point.
            Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                    level, rayStart, rayEnd, true,
                    candidate -> isUsablePortal(candidate, viewer) && !visitedPortals.contains(candidate.getUUID()));
            Portal portal = portalHit.map(Pair::getFirst).orElse(null);
            Vec3 portalPoint = portalHit.map(Pair::getSecond).orElse(null);
            // Infinity stands for "nothing hit" so the min and less-than comparisons below need no
            // null checks.
            double portalDistance = portalPoint == null
                    ? Double.POSITIVE_INFINITY
                    : rayStart.distanceTo(portalPoint);
            // Collision shapes are used and fluids ignored, so only solid obstructions end the
            // segment.
            BlockHitResult blockHit = level.clip(new ClipContext(
                    rayStart, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            double blockDistance = blockHit.getType() == HitResult.Type.MISS
                    ? Double.POSITIVE_INFINITY
                    : rayStart.distanceTo(blockHit.getLocation());
            // Portal surface blocks on the crossed portal, or right at the arrival point, do not
            // count as obstructions.
            boolean blockIsPortalSurface = isPortalSurfaceHit(level, blockHit, portal)
                    || !portalChain.isEmpty() && isArrivalPortalSurface(level, blockHit, blockDistance);
            double effectiveBlockDistance = blockIsPortalSurface
                    ? Double.POSITIVE_INFINITY : blockDistance;

            // Entities are searched along the same segment in the current level, so after a
            // crossing they are found in the destination level.
            Optional<LocalEntityHit> entityHit = findNearestEntity(
                    level, viewer, rayStart, rayEnd, targetFilter);
            double entityDistance = entityHit.map(LocalEntityHit::distance)
                    .orElse(Double.POSITIVE_INFINITY);
            diagnose(diagnostic, "segment=" + depth
                    + " dimension=" + level.dimension().location()
                    + " remaining=" + format(remaining)
                    + " portal=" + describe(portal)
                    + " portalDistance=" + format(portalDistance)
                    + " block=" + describe(blockHit)
                    + " blockDistance=" + format(blockDistance)
                    + " blockIsPortalSurface=" + blockIsPortalSurface
                    + " entity=" + entityHit.map(found -> found.entity().getType().toString()).orElse("none")
                    + " entityDistance=" + format(entityDistance));
            // An entity wins over the nearest portal or solid block when within 1.0E-5 of it; for
            // example, a crossing at 3.0 followed by an entity 2.0 into the next segment yields
            // perceivedDistance 5.0.
            double obstructionDistance = Math.min(portalDistance, effectiveBlockDistance);
            if (entityHit.isPresent() && entityDistance <= obstructionDistance + 1.0E-5D) {
                LocalEntityHit hit = entityHit.get();
                return Optional.of(new EntityHit(hit.entity(), hit.location(),
                        List.copyOf(portalChain), perceivedDistance + hit.distance()));
            }

            // A strict comparison means a block at exactly the portal distance lets the trace
            // continue through the portal.
            if (effectiveBlockDistance < portalDistance || portal == null) {
                diagnose(diagnostic, portal == null
                        ? "stopped: no portal intersects this segment"
                        : "stopped: block is in front of portal");
                return Optional.empty();
            }

            // A portal found on the last permitted segment cannot be crossed, so the trace ends
            // without a hit.
            if (depth == maxDepth) {
                diagnose(diagnostic, "stopped: portal depth limit reached");
                return Optional.empty();
            }
            Level destinationLevel = resolveDestinationLevel(level, portal);
            if (destinationLevel == null) {
                diagnose(diagnostic, "stopped: destination level "
                        + portal.getDestDim().location() + " is unavailable");
                return Optional.empty();
            }
            // Scale is clamped to at least 0.01 so remaining never collapses to zero; remaining
            // 20, portal at 5 and scale 2 leave 30 units for the next segment.
            double scale = Math.max(0.01D, portal.getScale());
            remaining = Math.max(0.0D, (remaining - portalDistance) * scale);
            perceivedDistance += portalDistance;
            // The transformed direction is renormalized because the portal transform may scale it.
            rayDirection = portal.transformLocalVec(rayDirection).normalize();
            rayStart = portal.transformPoint(portalPoint).add(rayDirection.scale(PORTAL_EPSILON));
            level = destinationLevel;
            // The chain keeps crossing order, which the result records rely on for forward and
            // inverse transforms.
            portalChain.add(portal);
            visitedPortals.add(portal.getUUID());
        }

        // Reached when the remaining length drops to 0.01 or below, or when no segment ran.
        return Optional.empty();
    }

    /**
     * Entity result: location is in the target level's coordinates, portals lists the crossings in
     * order, and perceivedDistance is the summed distance from the trace.
     */
    public record EntityHit(Entity entity, Vec3 location, List<Portal> portals, double perceivedDistance) {
        public boolean crossedPortal() {
            return !portals.isEmpty();
        }

        /**
         * Applies each portal's non-scaling vector transform in crossing order, carrying a
         * source-space direction into the target's frame.
         */
        public Vec3 transformVectorToTarget(Vec3 vector) {
            Vec3 transformed = vector;
            for (Portal portal : portals) {
                transformed = portal.transformLocalVecNonScale(transformed);
            }
            return transformed;
        }

        /**
         * Undoes the crossings in reverse order; with chain A then B, the point passes B's inverse
         * first, then A's.
         */
        public Vec3 inverseTransformPointToSource(Vec3 targetPoint) {
            Vec3 transformed = targetPoint;
            for (int index = portals.size() - 1; index >= 0; index--) {
                transformed = portals.get(index).inverseTransformPoint(transformed);
            }
            return transformed;
        }
    }

    /**
     * Block result: level is the level where the block was hit, which differs from the viewer's
     * level whenever a portal was crossed.
     */
    public record BlockPortalHit(Level level, BlockHitResult hit, List<Portal> portals, double perceivedDistance) {
        public boolean crossedPortal() {
            return !portals.isEmpty();
        }

        /**
         * Same reverse-order mapping as for entity hits, from the hit block's frame back to the
         * viewer's frame.
         */
        public Vec3 inverseTransformPointToSource(Vec3 targetPoint) {
            Vec3 transformed = targetPoint;
            for (int index = portals.size() - 1; index >= 0; index--) {
                transformed = portals.get(index).inverseTransformPoint(transformed);
            }
            return transformed;
        }
    }

    public static Optional<BlockPortalHit> traceBlockFromView(Entity viewer, double maxDistance) {
        // Defaults to outline shapes with fluids ignored.
        return traceBlockFromView(viewer, maxDistance, ClipContext.Fluid.NONE);
    }

    /** Traces block outlines with the given fluid mode, continuing through portal endpoints. */
    public static Optional<BlockPortalHit> traceBlockFromView(Entity viewer, double maxDistance,
                                                              ClipContext.Fluid fluidMode) {
        return traceBlockFromView(viewer, maxDistance, ClipContext.Block.OUTLINE, fluidMode);
    }

    /** Traces the exact block shape used by the caller, optionally continuing through portal endpoints. */
    public static Optional<BlockPortalHit> traceBlockFromView(Entity viewer, double maxDistance,
                                                              ClipContext.Block blockMode,
                                                              ClipContext.Fluid fluidMode) {
        Vec3 direction = viewer.getViewVector(1.0f);
        // Invalid distance or direction returns no hit without diagnostics.
        if (maxDistance <= 0.0D || direction.lengthSqr() < 1.0E-8D) {
            return Optional.empty();
        }

        Level level = viewer.level();
        Vec3 rayStart = viewer.getEyePosition();
        Vec3 rayDirection = direction.normalize();
        double remaining = maxDistance;
        double perceivedDistance = 0.0D;
        List<Portal> portalChain = new ArrayList<>();
        Set<UUID> visitedPortals = new HashSet<>();
        int maxDepth = FullImmersionConfig.MAX_PORTAL_DEPTH.get();

        for (int depth = 0; depth <= maxDepth && remaining > 0.01D; depth++) {
            Vec3 rayEnd = rayStart.add(rayDirection.scale(remaining));
            Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                    level, rayStart, rayEnd, true,
                    candidate -> isUsablePortal(candidate, viewer) && !visitedPortals.contains(candidate.getUUID()));
            Portal portal = portalHit.map(Pair::getFirst).orElse(null);
            Vec3 portalPoint = portalHit.map(Pair::getSecond).orElse(null);
            double portalDistance = portalPoint == null ? Double.POSITIVE_INFINITY : rayStart.distanceTo(portalPoint);
            // The caller's block and fluid modes decide which shape ends the trace.
            BlockHitResult blockHit = level.clip(new ClipContext(rayStart, rayEnd, blockMode, fluidMode, viewer));
            double blockDistance = blockHit.getType() == HitResult.Type.MISS
                    ? Double.POSITIVE_INFINITY : rayStart.distanceTo(blockHit.getLocation());
            // A separate outline clip without fluids detects portal-surface blocks that the
            // caller's modes might pass through or stop short of.
            BlockHitResult localPortalSurfaceHit = level.clip(new ClipContext(
                    rayStart, rayEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
            double localPortalSurfaceDistance = localPortalSurfaceHit.getType() == HitResult.Type.MISS
                    ? Double.POSITIVE_INFINITY : rayStart.distanceTo(localPortalSurfaceHit.getLocation());
            // The 1.0E-4 margin requires the portal-surface block to be clearly nearer than the
            // caller's block hit.
            boolean localPortalSurfaceBeforeBlock = isRecognizedPortalSurface(level, localPortalSurfaceHit)
                    && localPortalSurfaceDistance + 1.0E-4D < blockDistance;
            // Portal surface blocks are skipped as obstructions. A block behind a portal is only
            // reached through it when the portal projection contains the crossing point and the
            // destination level is available.
            boolean blockIsPortalSurface = isPortalSurfaceHit(level, blockHit, portal)
                    || !portalChain.isEmpty() && isArrivalPortalSurface(level, blockHit, blockDistance);
            double effectiveBlockDistance = blockIsPortalSurface
                    ? Double.POSITIVE_INFINITY : blockDistance;
            // A portal-surface block with no Immersive Portals portal on the segment ends the
            // trace, so nothing behind it is targeted.
            if (localPortalSurfaceBeforeBlock && portal == null) {
                return Optional.empty();
            }
            // When a block lies behind the portal, the crossing point must pass the projection
            // check with factor 1.05, or the trace yields nothing instead of reaching the block.
            if (portal != null && blockHit.getType() != HitResult.Type.MISS && blockDistance > portalDistance
                    && !PortalGeometryCompat.isPointInPortalProjection(portal, portalPoint, 1.05D)) {
                return Optional.empty();
            }
            // A block behind the portal is also unreachable when the portal is unusable or its
            // destination level cannot be resolved.
            if (portal != null && blockHit.getType() != HitResult.Type.MISS && blockDistance > portalDistance
                    && !canTransitionThroughBlockTracePortal(portal, level, viewer)) {
                return Optional.empty();
            }
            // Block hits record the current level and a copy of the chain so far.
            if (effectiveBlockDistance < portalDistance) {
                return Optional.of(new BlockPortalHit(level, blockHit,
                        List.copyOf(portalChain), perceivedDistance + blockDistance));
            }
            // No portal to cross, or the depth limit reached, ends the trace without a hit.
            if (portal == null || depth == maxDepth) {
                return Optional.empty();
            }

            // Crossing steps mirror the entity trace: scale the remaining length, transform
            // direction and start, then record the portal.
            Level destinationLevel = resolveDestinationLevel(level, portal);
            if (destinationLevel == null) {
                return Optional.empty();
            }
            double scale = Math.max(0.01D, portal.getScale());
            remaining = Math.max(0.0D, (remaining - portalDistance) * scale);
            perceivedDistance += portalDistance;
            rayDirection = portal.transformLocalVec(rayDirection).normalize();
            rayStart = portal.transformPoint(portalPoint).add(rayDirection.scale(PORTAL_EPSILON));
            level = destinationLevel;
            portalChain.add(portal);
            visitedPortals.add(portal.getUUID());
        }
        // Reached when the remaining length is used up before any block or final portal decision.
        return Optional.empty();
    }

    /**
     * Returns true when a recognized portal surface block or a usable Immersive Portals portal lies
     * nearer on the viewer's look ray than the first block hit by the local outline trace.
     */
    public static boolean portalBlocksLocalBlockTrace(Entity viewer, double maxDistance, ClipContext.Fluid fluidMode) {
        // Zero direction or non-positive distance reports no blocking portal.
        Vec3 direction = viewer.getViewVector(1.0f);
        if (maxDistance <= 0.0D || direction.lengthSqr() < 1.0E-8D) {
            return false;
        }

        Vec3 rayStart = viewer.getEyePosition();
        Vec3 rayEnd = rayStart.add(direction.normalize().scale(maxDistance));
        BlockHitResult blockHit = viewer.level().clip(new ClipContext(
                rayStart, rayEnd, ClipContext.Block.OUTLINE, fluidMode, viewer));
        // With no block hit there is nothing for a portal to stand in front of, so the result is
        // false even if a portal is on the ray.
        if (blockHit.getType() == HitResult.Type.MISS) {
            return false;
        }
        double blockDistance = rayStart.distanceTo(blockHit.getLocation());
        // Fluids are ignored here so water or lava cannot hide a portal-surface block behind them.
        BlockHitResult portalSurfaceHit = viewer.level().clip(new ClipContext(
                rayStart, rayEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        // A recognized portal-surface block nearer than the block hit by more than 1.0E-4 is
        // enough.
        if (portalSurfaceHit.getType() != HitResult.Type.MISS
                && isRecognizedPortalSurface(viewer.level(), portalSurfaceHit)
                && rayStart.distanceTo(portalSurfaceHit.getLocation()) + 1.0E-4D < blockDistance) {
            return true;
        }
        Optional<Pair<Portal, Vec3>> portalHit = PortalRaycastCompat.raytracePortals(
                viewer.level(), rayStart, rayEnd, true, portal -> isUsablePortal(portal, viewer));
        if (portalHit.isEmpty()) {
            return false;
        }
        double portalDistance = rayStart.distanceTo(portalHit.get().getSecond());
        // Otherwise the nearest usable portal must be nearer than the block by the same 1.0E-4
        // margin.
        return portalDistance + 1.0E-4D < blockDistance;
    }

    /**
     * Validates a specific portal projection and the entity hitbox after traversing that portal.
     */
    public static Optional<EntityHit> traceToEntityThroughPortal(Entity viewer, Portal portal, Entity target,
                                                                  Consumer<String> diagnostic) {
        // The portal must be in the viewer's level, usable, and lead to the target's dimension;
        // any mismatch rejects the trace at once.
        if (portal.level() != viewer.level() || !isUsablePortal(portal, viewer)
                || !portal.getDestDim().equals(target.level().dimension())) {
            diagnose(diagnostic, "forced trace rejected portal or dimension");
            return Optional.empty();
        }
        Level destinationLevel = resolveDestinationLevel(viewer.level(), portal);
        // The resolved level must be the same instance as the target's level, not merely the same
        // dimension key.
        if (destinationLevel == null || destinationLevel != target.level()) {
            diagnose(diagnostic, "forced trace destination level unavailable");
            return Optional.empty();
        }

        Vec3 sourceStart = viewer.getEyePosition();
        Vec3 targetEye = target.getEyePosition();
        // Mapping the target's eye back through the portal gives a virtual point in source space,
        // so a straight line from the viewer's eye toward it is the ray that would emerge at the
        // target.
        Vec3 virtualTargetEye = portal.inverseTransformPoint(targetEye);
        // A null result means that line misses the portal's area.
        Vec3 portalPoint = portal.rayTrace(sourceStart, virtualTargetEye);
        if (portalPoint == null) {
            diagnose(diagnostic, "forced trace misses selected portal projection");
            return Optional.empty();
        }

        double sourceDistance = sourceStart.distanceTo(portalPoint);
        BlockHitResult sourceBlock = viewer.level().clip(new ClipContext(
                sourceStart, portalPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        // Only a solid, non-portal-surface block nearer than the crossing point by more than
        // 1.0E-4 blocks the source side.
        if (sourceBlock.getType() != HitResult.Type.MISS
                && !isPortalSurfaceHit(viewer.level(), sourceBlock, portal)
                && sourceStart.distanceTo(sourceBlock.getLocation()) + 1.0E-4D < sourceDistance) {
            diagnose(diagnostic, "forced trace blocked before portal by "
                    + sourceBlock.getBlockPos());
            return Optional.empty();
        }

        // The destination ray starts just past the exit point and ends 0.5 beyond the target's eye
        // so the clip passes through the hitbox.
        Vec3 sourceDirection = virtualTargetEye.subtract(sourceStart).normalize();
        Vec3 destinationDirection = portal.transformLocalVec(sourceDirection).normalize();
        Vec3 destinationStart = portal.transformPoint(portalPoint)
                .add(destinationDirection.scale(PORTAL_EPSILON));
        Vec3 destinationEnd = targetEye.add(destinationDirection.scale(0.5D));
        // The hitbox grows by the pick radius, at least 0.1, matching the inflation used in the
        // entity search.
        AABB targetBox = target.getBoundingBox()
                .inflate(Math.max(0.1D, target.getPickRadius()));
        Vec3 targetHit;
        // A start already inside the box counts as a hit at the start point.
        if (targetBox.contains(destinationStart)) {
            targetHit = destinationStart;
        } else {
            Optional<Vec3> clipped = targetBox.clip(destinationStart, destinationEnd);
            if (clipped.isEmpty()) {
                diagnose(diagnostic, "forced trace misses target hitbox");
                return Optional.empty();
            }
            targetHit = clipped.get();
        }

        // Blocks between the exit point and the hit block the trace, except a portal-surface block
        // within the arrival grace distance.
        BlockHitResult destinationBlock = destinationLevel.clip(new ClipContext(
                destinationStart, targetHit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
        double destinationBlockDistance = destinationBlock.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY : destinationStart.distanceTo(destinationBlock.getLocation());
        if (destinationBlock.getType() != HitResult.Type.MISS
                && !isArrivalPortalSurface(destinationLevel, destinationBlock, destinationBlockDistance)
                && destinationBlockDistance + 1.0E-4D < destinationStart.distanceTo(targetHit)) {
            diagnose(diagnostic, "forced trace blocked after portal by "
                    + destinationBlock.getBlockPos());
            return Optional.empty();
        }

        // Both legs are summed unscaled.
        double perceivedDistance = sourceDistance + destinationStart.distanceTo(targetHit);
        diagnose(diagnostic, "forced trace hit " + target.getType()
                + " across " + portal.getDestDim().location()
                + " at perceivedDistance=" + format(perceivedDistance));
        return Optional.of(new EntityHit(target, targetHit, List.of(portal), perceivedDistance));
    }

    /**
     * Returns true when a target in another dimension can be reached from the viewer's eye through a
     * nearby portal leading to the target's dimension. Only evaluated on the server.
     */
    public static boolean hasLineOfSightThroughPortal(Entity viewer, Entity target, double maxDistance) {
        // Targets in the viewer's own level are not handled here and give false.
        if (viewer.level() == target.level()) {
            return false;
        }
        // Only a server level can search portal entities and resolve destinations here; on a
        // client the answer is always false.
        if (viewer.level() instanceof ServerLevel level) {
            // Example of the search radius below: range 40 gives ceil(40 / 16.0) = 3, and any
            // range up to 16 gives 1.
            double range = Math.max(4.0D, maxDistance);
            Stream<Portal> ordinary = McHelper.findEntitiesRough(
                    Portal.class, level, viewer.getEyePosition(), (int) Math.ceil(range / 16.0D), portal -> true).stream();
            // Global portals are checked by distance to their nearest point, since the rough
            // entity search above works on a chunk radius.
            Stream<Portal> global = GlobalPortalStorage.getGlobalPortals(level).stream()
                    .filter(portal -> portal.getDistanceToNearestPointInPortal(viewer.getEyePosition()) <= range);
            // Candidates must be valid, live, visible, interactable, in the viewer's level, lead
            // to the target's dimension and face the viewer; distinct drops portals found by both
            // searches, and anyMatch stops at the first successful forced trace.
            return Stream.concat(ordinary, global)
                    .filter(portal -> portal.isPortalValid() && !portal.isRemoved()
                            && portal.isVisible() && portal.isInteractable()
                            && portal.level() == viewer.level()
                            && portal.getDestDim().equals(target.level().dimension())
                            && portal.isInFrontOfPortal(viewer.getEyePosition()))
                    .distinct()
                    .anyMatch(portal -> traceToEntityThroughPortal(viewer, portal, target, null).isPresent());
        }
        return false;
    }

    /**
     * Prefers the portal's own destination world; otherwise a server looks the dimension up, and a
     * client without one gets null, which callers treat as unavailable.
     */
    private static Level resolveDestinationLevel(Level currentLevel, Portal portal) {
        Level destination = portal.getDestinationWorld();
        if (destination != null) {
            return destination;
        }
        if (currentLevel instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getLevel(portal.getDestDim());
        }
        return null;
    }

    /**
     * Usability requires the portal to be valid, interactable and visible at once.
     */
    private static boolean isUsablePortal(Portal portal, Entity viewer) {
        return portal.isPortalValid()
                && portal.isInteractable()
                && portal.isVisible();
    }

    /** Returns true when the portal is usable and its destination level can be resolved. */
    private static boolean canTransitionThroughBlockTracePortal(Portal portal, Level level, Entity viewer) {
        // Used only when a block lies behind a portal in the block trace, deciding whether that
        // block can be reached through it.
        if (!isUsablePortal(portal, viewer)) {
            return false;
        }
        return resolveDestinationLevel(level, portal) != null;
    }

    /**
     * Requires a portal on the segment and a non-miss hit; the block is identified only by its id,
     * not matched to that portal's position.
     */
    private static boolean isPortalSurfaceHit(Level level, BlockHitResult blockHit, Portal portal) {
        if (portal == null || blockHit.getType() == HitResult.Type.MISS) {
            return false;
        }
        return isRecognizedPortalSurface(level, blockHit);
    }

    /**
     * Limits the portal-surface exemption to blocks right at a segment start, as with
     * ARRIVAL_SURFACE_GRACE.
     */
    private static boolean isArrivalPortalSurface(Level level, BlockHitResult blockHit,
                                                  double distanceFromArrival) {
        return distanceFromArrival <= ARRIVAL_SURFACE_GRACE
                && isRecognizedPortalSurface(level, blockHit);
    }

    static boolean isRecognizedPortalSurface(Level level, BlockHitResult blockHit) {
        if (blockHit.getType() == HitResult.Type.MISS) {
            return false;
        }
        // The block at the hit position is mapped to its registry id and checked against the
        // recognized set.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(blockHit.getBlockPos()).getBlock());
        return blockId != null && PORTAL_SURFACE_BLOCKS.contains(blockId);
    }

    /**
     * Position variant for callers that have a block position instead of a hit result; it has no
     * miss check.
     */
    static boolean isRecognizedPortalSurface(Level level, BlockPos blockPos) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(blockPos).getBlock());
        return blockId != null && PORTAL_SURFACE_BLOCKS.contains(blockId);
    }

    /**
     * All diagnostics go through here, so a null consumer silences them.
     */
    private static void diagnose(Consumer<String> diagnostic, String message) {
        if (diagnostic != null) {
            diagnostic.accept(message);
        }
    }

    /**
     * Formats a portal as type, destination dimension and origin for diagnostic lines.
     */
    private static String describe(Portal portal) {
        if (portal == null) {
            return "none";
        }
        return portal.getType() + "->" + portal.getDestDim().location() + "@" + portal.getOriginPos();
    }

    /**
     * Miss results print as "none"; hits print their block position.
     */
    private static String describe(BlockHitResult hit) {
        return hit.getType() == HitResult.Type.MISS
                ? "none"
                : hit.getBlockPos().toShortString();
    }

    /**
     * Root locale keeps the decimal point stable; 1.23456 prints as "1.235", and infinite or NaN
     * values print as "infinity".
     */
    private static String format(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f", value) : "infinity";
    }

    /** Finds the nearest eligible non-portal entity whose inflated hitbox the segment clips. */
    private static Optional<LocalEntityHit> findNearestEntity(Level level, Entity viewer, Vec3 start, Vec3 end,
                                                              Predicate<Entity> targetFilter) {
        // The search box spans the segment and grows by 1.5 so entities whose hitboxes only partly
        // overlap the segment are still found.
        AABB searchArea = new AABB(start, end).inflate(1.5D);
        // The viewer is excluded by reference only when searching its own level; the predicate
        // below excludes it in every level.
        Entity except = viewer.level() == level ? viewer : null;
        LocalEntityHit nearest = null;
        for (Entity candidate : level.getEntities(except, searchArea, entity -> entity != viewer
                && !(entity instanceof Portal)
                && entity.level() == level
                && entity.isAlive()
                && entity.isPickable()
                && !entity.isSpectator()
                && targetFilter.test(entity))) {
            // Hitboxes grow by the pick radius with a 0.1 minimum, so thin entities remain
            // targetable.
            AABB hitBox = candidate.getBoundingBox().inflate(Math.max(0.1D, candidate.getPickRadius()));
            Vec3 hitLocation;
            // A segment starting inside a hitbox hits at distance zero.
            if (hitBox.contains(start)) {
                hitLocation = start;
            } else {
                Optional<Vec3> clipped = hitBox.clip(start, end);
                if (clipped.isEmpty()) {
                    continue;
                }
                hitLocation = clipped.get();
            }
            double distance = start.distanceTo(hitLocation);
            // Strict less-than keeps the first candidate found when two tie.
            if (nearest == null || distance < nearest.distance()) {
                nearest = new LocalEntityHit(candidate, hitLocation, distance);
            }
        }
        return Optional.ofNullable(nearest);
    }

    /**
     * Distance is from the segment start, in that segment's units.
     */
    private record LocalEntityHit(Entity entity, Vec3 location, double distance) {}
}
