/*
 * Keeps a server-side index of portals keyed by the dimension they lead into, so particles spawned
 * in one dimension can be forwarded to players who see that spot through a portal. Entity join and
 * leave events, level load and unload, and a tick-driven retry for portals whose destination is
 * not set yet keep the index current. Global portals are not tracked through those entity events;
 * they are re-read from their storage on level load and, when the index is queried, at most once
 * per 20 game ticks per dimension. bridgeParticles reads the index, maps the particle position
 * back through each portal and sends at most one packet per player. All state lives in static maps
 * that the methods share without locking.
 */
package com.drarezo.fullimmersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class PortalParticleCompatibility {
    private static final long GLOBAL_RECONCILE_INTERVAL = 20;

    private static final int MAX_FORWARDED_PARTICLES = 256;
    /**
     * Maps a destination dimension to the portals leading into it, keyed by UUID; insertion order
     * sets the order bridgeParticles checks portals. A bucket is dropped when its last portal is
     * removed.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<UUID, Portal>> PORTALS_BY_DESTINATION =
            new LinkedHashMap<>();
    /**
     * Reverse index from portal UUID to the source and destination it was filed under, so removal
     * needs no bucket scan; indexPortal and removePortalByUuid keep it in step with
     * PORTALS_BY_DESTINATION.
     */
    private static final Map<UUID, PortalIndexLocation> PORTAL_LOCATIONS = new HashMap<>();
    /**
     * Global portal UUIDs found at the last reconcile of each source dimension, used to drop those
     * that have since vanished.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> GLOBAL_PORTALS_BY_SOURCE = new HashMap<>();
    /**
     * Game time from which each dimension's global portals may be re-read.
     */
    private static final Map<ResourceKey<Level>, Long> NEXT_GLOBAL_RECONCILE = new HashMap<>();
    // Portals that joined before their destination was known; retried each tick until the grace period ends.
    private static final Map<UUID, PendingPortalIndex> PENDING = new HashMap<>();
    /**
     * A pending portal is given up 100 ticks after it was queued.
     */
    private static final long INDEX_GRACE_TICKS = 100;

    private PortalParticleCompatibility() {
    }

    @SubscribeEvent
    public static void onPortalJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof Portal portal) {
            queuePortalIndex(portal);
        }
    }

    @SubscribeEvent
    public static void onPortalLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof Portal portal) {
            // A leaving portal may be pending or indexed, so both entries are cleared.
            PENDING.remove(portal.getUUID());
            removePortalByUuid(portal.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Every server level's tick walks the one shared queue, so pending portals of all
        // dimensions are checked whenever any level ticks.
        if (!(event.getLevel() instanceof ServerLevel) || PENDING.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<UUID, PendingPortalIndex>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingPortalIndex pending = iterator.next().getValue();
            Portal portal = pending.portal();
            // Expiry uses the portal's own level time: a portal queued at game time 1000 is
            // dropped after 1100 unless it gains a destination first.
            boolean expired = portal.isRemoved() || portal.level() == null
                    || portal.level().getGameTime() > pending.expiresAt();
            // Either outcome ends the wait. A portal with a destination is indexed; an expired or
            // removed one is just dropped.
            if (expired || portal.getDestDim() != null) {
                if (!expired) {
                    indexPortal(portal);
                }
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            reconcileGlobalPortals(level);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // IDs are gathered first because removePortalByUuid edits PORTAL_LOCATIONS, which forEach
        // is walking.
        Set<UUID> toRemove = new HashSet<>();
        PORTAL_LOCATIONS.forEach((id, location) -> {
            if (location.source().equals(level.dimension())) {
                toRemove.add(id);
            }
        });
        toRemove.forEach(PortalParticleCompatibility::removePortalByUuid);
        GLOBAL_PORTALS_BY_SOURCE.remove(level.dimension());
        NEXT_GLOBAL_RECONCILE.remove(level.dimension());
        // Pending portals are matched by level instance, not by dimension key.
        PENDING.entrySet().removeIf(entry -> entry.getValue().portal().level() == level);
    }

    public static void bridgeParticles(
            ServerLevel particleLevel,
            ParticleOptions particle,
            double x,
            double y,
            double z,
            int count,
            double xDist,
            double yDist,
            double zDist,
            double maxSpeed
    ) {
        // Global portals are refreshed first, so a newly added one can carry particles without a
        // level reload.
        reconcileGlobalPortalsIfDue(particleLevel);
        Map<UUID, Portal> portals = PORTALS_BY_DESTINATION.get(particleLevel.dimension());
        if (portals == null || portals.isEmpty()) {
            return;
        }

        Vec3 particlePosition = new Vec3(x, y, z);
        double range = FullImmersionConfig.PARTICLE_VISIBILITY_RANGE.get();
        // The range comes from config on every call; squared distances let each player check skip
        // a square root.
        double rangeSqr = range * range;
        ClientboundLevelParticlesPacket packet = null;
        // Players already sent the packet: one who sees the spot through several portals gets it once.
        Set<ServerPlayer> recipients = new HashSet<>();

        for (Portal portal : portals.values()) {
            if (!isUsable(portal) || !(portal.level() instanceof ServerLevel viewerLevel)) {
                continue;
            }

            // Maps the particle point back to where it appears on the portal's source side;
            // viewers are measured against this apparent point.
            Vec3 apparentPosition = portal.inverseTransformPoint(particlePosition);
            if (portal.getDistanceToNearestPointInPortal(apparentPosition) > range) {
                continue;
            }

            for (ServerPlayer viewer : viewerLevel.players()) {
                if (viewer.distanceToSqr(apparentPosition) > rangeSqr) {
                    continue;
                }

                // A viewer behind this face cannot see through it; the gate's flipped face serves
                // that side.
                if (!portal.isInFrontOfPortal(viewer.getEyePosition())) {
                    continue;
                }

                Vec3 viewVector = apparentPosition.subtract(viewer.getEyePosition());
                // Skips a viewer facing away: a dot product below -0.1 means the point is about 96
                // degrees or more off their look direction. Points within 0.001 blocks of the eye
                // skip this test, since that vector is too short to normalize.
                if (viewVector.lengthSqr() > 1.0E-6
                        && viewer.getLookAngle().dot(viewVector.normalize()) < -0.1) {
                    continue;
                }

                // A player in the particle's own level who is already within range of the real
                // spot is skipped here.
                if (viewerLevel == particleLevel && viewer.distanceToSqr(particlePosition) <= rangeSqr) {
                    continue;
                }
                if (!recipients.add(viewer)) {
                    continue;
                }

                // The packet is built once, on the first recipient, and shared by all; the count
                // is capped at 256 and the spreads are narrowed to float for the packet.
                if (packet == null) {
                    packet = new ClientboundLevelParticlesPacket(
                            particle,
                            true,
                            x,
                            y,
                            z,
                            (float) xDist,
                            (float) yDist,
                            (float) zDist,
                            (float) maxSpeed,
                            Math.min(count, MAX_FORWARDED_PARTICLES)
                    );
                }
                FullImmersionNetwork.sendPortalParticles(viewer, particleLevel.dimension(), packet);
            }
        }
    }

    /**
     * Returns a snapshot of the portals leading into the level, so callers are unaffected by later
     * index changes; it returns an empty list when there are none.
     */
    static List<Portal> portalsViewing(ServerLevel destinationLevel) {
        reconcileGlobalPortalsIfDue(destinationLevel);
        Map<UUID, Portal> portals = PORTALS_BY_DESTINATION.get(destinationLevel.dimension());
        return portals == null ? List.of() : List.copyOf(portals.values());
    }

    private static boolean isUsable(Portal portal) {
        return !portal.isRemoved()
                && portal.isPortalValid()
                && portal.isVisible()
                && portal.isInteractable();
    }

    private static void reconcileGlobalPortalsIfDue(ServerLevel level) {
        long gameTime = level.getGameTime();
        // A default of Long.MIN_VALUE makes the first call for a dimension reconcile at once.
        long next = NEXT_GLOBAL_RECONCILE.getOrDefault(level.dimension(), Long.MIN_VALUE);
        if (gameTime < next) {
            return;
        }
        // The next slot is set before reconciling: at game time 500, the next re-read can happen
        // at 520.
        NEXT_GLOBAL_RECONCILE.put(level.dimension(), gameTime + GLOBAL_RECONCILE_INTERVAL);
        reconcileGlobalPortals(level);
    }

    private static void reconcileGlobalPortals(ServerLevel level) {
        Set<UUID> current = new HashSet<>();
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
            current.add(portal.getUUID());
            indexPortal(portal);
        }
        // put hands back the previous set; on the first reconcile there is nothing to compare
        // against.
        Set<UUID> previous = GLOBAL_PORTALS_BY_SOURCE.put(level.dimension(), current);
        if (previous == null) {
            return;
        }
        // Global portals present last time but absent now are removed from the index.
        for (UUID portalId : previous) {
            if (!current.contains(portalId)) {
                removePortalByUuid(portalId);
            }
        }
    }

    private static void indexPortal(Portal portal) {
        // A removed portal, one with no destination, or one outside a server level is taken out of
        // the index rather than filed.
        if (portal.isRemoved() || portal.getDestDim() == null || !(portal.level() instanceof ServerLevel sourceLevel)) {
            removePortalByUuid(portal.getUUID());
            return;
        }

        UUID id = portal.getUUID();
        PortalIndexLocation current = PORTAL_LOCATIONS.get(id);
        Map<UUID, Portal> currentBucket = current == null ? null : PORTALS_BY_DESTINATION.get(current.destination());
        // If the portal is already filed under the same source, the same destination and the same
        // Portal object, nothing changes. The identity test refiles a new instance that reuses a
        // UUID.
        if (current != null
                && current.source().equals(sourceLevel.dimension())
                && current.destination().equals(portal.getDestDim())
                && currentBucket != null
                && currentBucket.get(id) == portal) {
            return;
        }

        // The old entry is cleared first, so a portal whose destination changed does not linger in
        // its former bucket.
        removePortalByUuid(id);
        PORTALS_BY_DESTINATION
                .computeIfAbsent(portal.getDestDim(), ignored -> new LinkedHashMap<>())
                .put(id, portal);
        PORTAL_LOCATIONS.put(id, new PortalIndexLocation(sourceLevel.dimension(), portal.getDestDim()));
    }

    private static void queuePortalIndex(Portal portal) {
        // A portal whose destination is already known is indexed now, and any stale pending entry
        // is dropped.
        if (portal.getDestDim() != null) {
            indexPortal(portal);
            PENDING.remove(portal.getUUID());
            return;
        }

        // With no level the base time is 0; the tick check still drops such a portal at once
        // because its level is null.
        long gameTime = portal.level() == null ? 0L : portal.level().getGameTime();
        PENDING.put(portal.getUUID(), new PendingPortalIndex(portal, gameTime + INDEX_GRACE_TICKS));
    }

    /**
     * Unknown IDs are ignored, so callers may pass any portal's UUID.
     */
    private static void removePortalByUuid(UUID id) {
        PortalIndexLocation location = PORTAL_LOCATIONS.remove(id);
        if (location == null) {
            return;
        }

        Map<UUID, Portal> bucket = PORTALS_BY_DESTINATION.get(location.destination());
        if (bucket == null) {
            return;
        }

        bucket.remove(id);
        // Empty buckets are removed, so the map keeps only dimensions that still have portals
        // leading into them.
        if (bucket.isEmpty()) {
            PORTALS_BY_DESTINATION.remove(location.destination());
        }
    }

    /**
     * Where a portal is filed: source is the portal's own dimension, destination is its bucket
     * key.
     */
    private record PortalIndexLocation(ResourceKey<Level> source, ResourceKey<Level> destination) {
    }

    /**
     * A portal waiting for its destination, and the game time after which it is given up.
     */
    private record PendingPortalIndex(Portal portal, long expiresAt) {
    }
}
