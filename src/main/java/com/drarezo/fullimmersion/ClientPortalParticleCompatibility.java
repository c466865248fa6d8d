/*
 * Keeps client-side indices of portals and uses them to mirror particles seen through portals. A
 * portal joining a client level is indexed at once if its destination dimension is known.
 * Otherwise it waits in PENDING and is retried each client tick until its destination syncs or its
 * grace period runs out. Leaving, or unloading its source level, removes the portal. Three maps
 * hold the shared state: portals by destination, portals by source, and LOCATIONS, which remove()
 * uses to find a portal's destination bucket. mirrorLocalParticle reads the destination index, and
 * sourcePortals exposes the source index to the sound relay.
 */
package com.drarezo.fullimmersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Keeps client-side indices of portals by source and destination dimension and re-emits destination-world
 * particles as always-visible particles when their apparent position through a portal is near the player.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientPortalParticleCompatibility {
    /**
     * Set only around the re-spawn in mirrorLocalParticle, so a particle call that re-enters on
     * the same thread returns at once instead of mirroring again.
     */
    private static final ThreadLocal<Boolean> BRIDGING = ThreadLocal.withInitial(() -> false);
    /**
     * LinkedHashMap keeps insertion order, so mirrorLocalParticle checks portals in the order they
     * were indexed and stops at the first that qualifies.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<UUID, Portal>> PORTALS_BY_DESTINATION =
            new HashMap<>();
    /**
     * Keyed by the dimension of the portal's own client level; read by sourcePortals and by level
     * unload.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<UUID, Portal>> PORTALS_BY_SOURCE =
            new HashMap<>();
    /**
     * Each indexed portal's destination, so remove() can find its bucket by id alone; no entry
     * here means the portal is not indexed.
     */
    private static final Map<UUID, ResourceKey<Level>> LOCATIONS = new HashMap<>();
    private static final Map<UUID, PendingPortalIndex> PENDING = new HashMap<>();
    /**
     * Measured in game ticks of the portal's level: a portal queued at game time 1000 is dropped
     * once the time passes 1100.
     */
    private static final long INDEX_GRACE_TICKS = 100L;

    private ClientPortalParticleCompatibility() {
    }

    @SubscribeEvent
    public static void onPortalJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof Portal portal) queueIndex(portal);
    }

    @SubscribeEvent
    public static void onPortalLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof Portal portal) {
            // Pending is cleared too, so a later tick cannot index a portal that has already left.
            PENDING.remove(portal.getUUID());
            remove(portal.getUUID());
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        var pendingPortals = PENDING.entrySet().iterator();

        while (pendingPortals.hasNext()) {
            var entry = pendingPortals.next();
            Portal portal = entry.getValue().portal();
            // Portals removed or detached while waiting are dropped without ever being indexed.
            if (portal.isRemoved() || portal.level() == null) {
                pendingPortals.remove();
                continue;
            }

            // A portal whose destination never synced in time stays unindexed; only a new join
            // queues it again.
            if (portal.level().getGameTime() > entry.getValue().expiresAt()) {
                pendingPortals.remove();
                continue;
            }

            // Destination not synced yet; try again next tick.
            if (portal.getDestDim() == null) continue;

            // index() does not touch PENDING, so removing through the iterator afterwards is the
            // only change to the map during iteration.
            index(portal);
            pendingPortals.remove();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            // Pending portals are matched to the unloading level by identity.
            PENDING.entrySet().removeIf(entry -> entry.getValue().portal().level() == level);
            // Only portals whose source is the unloading dimension are removed; portals elsewhere
            // that lead into it stay indexed.
            var portals = PORTALS_BY_SOURCE.get(level.dimension());
            if (portals == null || portals.isEmpty()) return;
            // Copy the ids first: remove() mutates the source indices.
            List.copyOf(portals.keySet()).forEach(ClientPortalParticleCompatibility::remove);
        }
    }

    public static void mirrorLocalParticle(
            ClientLevel destinationLevel,
            ParticleOptions options,
            boolean alwaysVisible,
            double x,
            double y,
            double z,
            double deltaX,
            double deltaY,
            double deltaZ) {
        // An always-visible particle (every relayed or mirrored one) is drawn wherever it is seen,
        // so it is not mirrored again.
        if (alwaysVisible || BRIDGING.get()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.particleEngine == null) return;
        var portals = PORTALS_BY_DESTINATION.get(destinationLevel.dimension());
        if (portals == null || portals.isEmpty()) return;

        Vec3 realPosition = new Vec3(x, y, z);
        // Read from the config on each call; a range of 32 gives rangeSqr 1024.
        double range = FullImmersionConfig.PARTICLE_VISIBILITY_RANGE.get();
        double rangeSqr = range * range;
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        Vec3 cameraLook = minecraft.player.getViewVector(1.0F);

        for (Portal portal : portals.values()) {
            if (portal.isRemoved() || !portal.isPortalValid() || !portal.isVisible() || !portal.isInteractable()) continue;
            if (portal.level() != minecraft.player.level()) continue;

            // Maps the destination-side point back to where it appears on this portal's source
            // side.
            Vec3 apparentPosition = portal.inverseTransformPoint(realPosition);
            // The apparent position must be within range of both the player and the portal itself.
            if (minecraft.player.distanceToSqr(apparentPosition) > rangeSqr) continue;
            if (portal.getDistanceToNearestPointInPortal(apparentPosition) > range) continue;

            // Skip particles whose apparent position lies behind the camera.
            if (isBehindCamera(cameraPosition, cameraLook, apparentPosition)) continue;

            BRIDGING.set(true);
            try {
                // Spawn with the particle's own level as the client world.
                ClientWorldLoader.withSwitchedWorld(destinationLevel, () ->
                        destinationLevel.addAlwaysVisibleParticle(options, true, x, y, z, deltaX, deltaY, deltaZ));
            } finally {
                BRIDGING.set(false);
            }
            // A particle is mirrored at most once, even if several portals qualify.
            return;
        }
    }

    /**
     * A point that coincides with the camera counts as in front. Otherwise the cutoff dot < -0.1
     * accepts directions up to about 96 degrees from the look vector. For example, a particle
     * straight to the side gives a dot of 0 and is kept.
     */
    private static boolean isBehindCamera(Vec3 cameraPosition, Vec3 cameraLook, Vec3 apparentPosition) {
        Vec3 toParticle = apparentPosition.subtract(cameraPosition);
        if (toParticle.lengthSqr() <= 1.0E-6) return false;
        // A small negative margin keeps particles near the plane perpendicular to the view.
        return cameraLook.dot(toParticle.normalize()) < -0.1;
    }

    /**
     * Removing first means re-indexing a portal whose destination changed leaves no stale entry in
     * its old bucket. LOCATIONS is written even when the portal's level is not a ClientLevel and
     * so enters no source index.
     */
    private static void index(Portal portal) {
        remove(portal.getUUID());
        ResourceKey<Level> destination = portal.getDestDim();
        if (destination == null) return;
        PORTALS_BY_DESTINATION.computeIfAbsent(destination, ignored -> new LinkedHashMap<>()).put(portal.getUUID(), portal);
        if (portal.level() instanceof ClientLevel source) {
            PORTALS_BY_SOURCE.computeIfAbsent(source.dimension(), ignored -> new LinkedHashMap<>()).put(portal.getUUID(), portal);
        }
        LOCATIONS.put(portal.getUUID(), destination);
    }

    /**
     * A portal that already has its destination is indexed immediately and any stale pending entry
     * is dropped; otherwise it is queued.
     */
    private static void queueIndex(Portal portal) {
        if (portal.getDestDim() != null) {
            index(portal);
            PENDING.remove(portal.getUUID());
            return;
        }
        // Without a level the deadline becomes 100, measured from game time 0.
        long gameTime = portal.level() == null ? 0L : portal.level().getGameTime();
        PENDING.put(portal.getUUID(), new PendingPortalIndex(portal, gameTime + INDEX_GRACE_TICKS));
    }

    /**
     * Does nothing for ids not in LOCATIONS. Because only the destination is recorded, every
     * source bucket is scanned for the id.
     */
    private static void remove(UUID id) {
        ResourceKey<Level> destination = LOCATIONS.remove(id);
        if (destination == null) return;
        var portals = PORTALS_BY_DESTINATION.get(destination);
        if (portals != null) {
            portals.remove(id);
            if (portals.isEmpty()) PORTALS_BY_DESTINATION.remove(destination);
        }
        // Drop the id from every source index and discard empty ones.
        PORTALS_BY_SOURCE.values().forEach(portalsInSource -> portalsInSource.remove(id));
        PORTALS_BY_SOURCE.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /** @return a snapshot of the portals indexed for the level's dimension. */
    public static List<Portal> sourcePortals(ClientLevel level) {
        var portals = PORTALS_BY_SOURCE.get(level.dimension());
        // A copy, so callers may iterate while joins, leaves and unloads change the index.
        return portals == null ? List.of() : List.copyOf(portals.values());
    }

    private record PendingPortalIndex(Portal portal, long expiresAt) {
    }
}
