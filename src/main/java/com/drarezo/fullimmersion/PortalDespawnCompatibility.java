/*
 * Stops mobs from despawning when a player is near them only through a portal. A per-dimension
 * index of portal entities, fed by join, leave, load and unload events plus global portals, yields
 * a cached snapshot list with a generation counter. shouldSuppressDespawn scans that list for a
 * live, non-spectator player in a portal's destination dimension whose position, mapped back
 * through the portal, lies within 32 blocks of the mob. Each mob's yes or no answer is cached for
 * 20 ticks, and negative answers are also dropped when the generation changes. sourcePortals
 * exposes the same list to other code.
 */
package com.drarezo.fullimmersion;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

@EventBusSubscriber(modid = "immersive_portals_full_immersion")
public final class PortalDespawnCompatibility {
    private static final double SOFT_DESPAWN_DISTANCE = 32.0D;
    /**
     * 32 squared is 1024, which is compared against distanceToSqr to avoid a square root.
     */
    private static final double SOFT_DESPAWN_DISTANCE_SQR = SOFT_DESPAWN_DISTANCE * SOFT_DESPAWN_DISTANCE;
    /**
     * A portal whose nearest point is more than 96 blocks from the mob is not considered.
     */
    private static final double PORTAL_SEARCH_DISTANCE = 96.0D;
    private static final int CACHE_TICKS = 20;

    /**
     * Entries are removed on level unload and recreated on demand by sourceIndex.
     */
    private static final Map<ResourceKey<Level>, SourcePortalIndex> SOURCE_PORTALS = new HashMap<>();
    /**
     * Weak keys drop a mob's cached decision once the mob itself is collected.
     */
    private static final Map<Mob, CachedDecision> DECISIONS = new WeakHashMap<>();

    private PortalDespawnCompatibility() {
    }

    static List<Portal> sourcePortals(ServerLevel level) {
        return sourceIndex(level).portals(level, level.getGameTime());
    }

    @SubscribeEvent
    public static void onPortalJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Portal portal) {
            sourceIndex(level).add(portal);
        }
    }

    @SubscribeEvent
    public static void onPortalLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Portal portal) {
            // This uses get rather than sourceIndex, so a portal leaving never creates an empty
            // index.
            SourcePortalIndex index = SOURCE_PORTALS.get(level.dimension());
            if (index != null) {
                index.remove(portal);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Forces a rebuild on the next portals() call, picking up portals that exist when the
            // level loads.
            sourceIndex(level).markDirty();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SOURCE_PORTALS.remove(level.dimension());
        }
    }

    /**
     * Returns true only when despawning should be suppressed. Each early exit also clears the
     * mob's cached decision, so a stale positive cannot linger.
     */
    public static boolean shouldSuppressDespawn(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }

        // Mobs that are already persistent are never suppressed here.
        if (mob.isPersistenceRequired() || mob.requiresCustomPersistence()) {
            DECISIONS.remove(mob);
            return false;
        }

        if (level.getServer().getPlayerList().getPlayers().isEmpty()) {
            DECISIONS.remove(mob);
            return false;
        }

        // With a player nearby in the same level there is nothing to add, so the answer is false.
        if (hasNearbyLocalPlayer(level, mob)) {
            DECISIONS.remove(mob);
            return false;
        }

        long tick = level.getGameTime();
        SourcePortalIndex portalIndex = sourceIndex(level);
        CachedDecision cached = DECISIONS.get(mob);
        // A cached positive is re-checked cheaply with isStillValid. A cached negative is reused
        // only while the portal generation is unchanged. For example, a negative stored at tick
        // 100 with generation 5 would last until tick 120, but a portal joining at tick 110
        // (generation 6) forces a rescan.
        if (cached != null && tick < cached.refreshAt()) {
            PortalMatch match = cached.match();
            if (match != null && match.isStillValid(mob)) {
                return true;
            }
            if (match != null) {
                DECISIONS.remove(mob);
            } else if (cached.portalGeneration() == portalIndex.generation()) {
                return false;
            } else {
                DECISIONS.remove(mob);
            }
        }

        // portals() may rebuild the snapshot and bump the generation, so the generation is read
        // after this call.
        List<Portal> portals = portalIndex.portals(level, tick);
        long portalGeneration = portalIndex.generation();

        if (portals.isEmpty()) {
            DECISIONS.put(mob, CachedDecision.negative(tick + CACHE_TICKS, portalGeneration));
            return false;
        }

        // The first matching portal-player pair wins, in snapshot order and then player-list
        // order.
        PortalMatch match = findNearbyPlayerThrough(portals, mob).match();

        DECISIONS.put(mob, match == null
                ? CachedDecision.negative(tick + CACHE_TICKS, portalIndex.generation())
                : CachedDecision.positive(tick + CACHE_TICKS, match, portalIndex.generation()));
        return match != null;
    }

    private static boolean hasNearbyLocalPlayer(ServerLevel level, Mob mob) {
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Only live, non-spectator players in the mob's own level count as local.
            if (player.level() == level
                    && player.isAlive()
                    && !player.isSpectator()
                    && player.distanceToSqr(mob) <= SOFT_DESPAWN_DISTANCE_SQR) {
                return true;
            }
        }
        return false;
    }

    private static PortalScan findNearbyPlayerThrough(List<Portal> portals, Mob mob) {
        Vec3 mobPosition = mob.position();

        for (Portal portal : portals) {
            if (portal.level() != mob.level()
                    || portal.isRemoved()) {
                continue;
            }
            double portalDistance = portal.getDistanceToNearestPointInPortal(mobPosition);
            if (!isUsableSourcePortal(portal, mob.level())
                    || portalDistance > PORTAL_SEARCH_DISTANCE) {
                continue;
            }

            for (ServerPlayer player : ((ServerLevel) mob.level()).getServer().getPlayerList().getPlayers()) {
                if (!player.isAlive()
                        || player.isSpectator()
                        || !player.level().dimension().equals(portal.getDestDim())) {
                    continue;
                }

                // Maps the player's destination-side position back into the source side, where it
                // is compared with the mob's position.
                Vec3 projectedPlayer = portal.inverseTransformPoint(player.position());
                if (projectedPlayer.distanceToSqr(mobPosition) <= SOFT_DESPAWN_DISTANCE_SQR) {
                    return new PortalScan(new PortalMatch(portal, player));
                }
            }
        }

        return new PortalScan(null);
    }

    /**
     * A portal is usable only if it is in the source level, valid, not removed, visible,
     * interactable, and has a destination dimension.
     */
    private static boolean isUsableSourcePortal(Portal portal, Level sourceLevel) {
        return portal.level() == sourceLevel
                && portal.isPortalValid()
                && !portal.isRemoved()
                && portal.isVisible()
                && portal.isInteractable()
                && portal.getDestDim() != null;
    }

    private static SourcePortalIndex sourceIndex(ServerLevel level) {
        return SOURCE_PORTALS.computeIfAbsent(level.dimension(), ignored -> new SourcePortalIndex());
    }

    /**
     * refreshAt is exclusive (the cache is used while tick < refreshAt); a null match marks a
     * negative decision.
     */
    private record CachedDecision(long refreshAt, PortalMatch match, long portalGeneration) {
        private static CachedDecision positive(long refreshAt, PortalMatch match, long portalGeneration) {
            return new CachedDecision(refreshAt, match, portalGeneration);
        }

        private static CachedDecision negative(long refreshAt, long portalGeneration) {
            return new CachedDecision(refreshAt, null, portalGeneration);
        }
    }

    private record PortalScan(PortalMatch match) {
    }

    private record PortalMatch(Portal portal, ServerPlayer player) {
        /**
         * Re-checks the stored portal and player with the same rules as the scan, so a cached
         * positive ends as soon as the player leaves range or the portal stops being usable.
         */
        private boolean isStillValid(Mob mob) {
            if (!isUsableSourcePortal(portal, mob.level())
                    || !player.isAlive()
                    || player.isSpectator()
                    || !player.level().dimension().equals(portal.getDestDim())) {
                return false;
            }

            return portal.inverseTransformPoint(player.position())
                    .distanceToSqr(mob.position()) <= SOFT_DESPAWN_DISTANCE_SQR;
        }
    }

    private static final class SourcePortalIndex {
        /**
         * Holds portals seen through join events, keyed by UUID; weak references keep the index
         * from holding removed entities in memory.
         */
        private final Map<UUID, WeakReference<Portal>> ordinary = new HashMap<>();
        private List<Portal> snapshot = List.of();
        private long snapshotExpiresAt = Long.MIN_VALUE;
        private boolean dirty = true;
        /**
         * Incremented on every add, real removal, dirty mark, and snapshot membership change;
         * cached negatives compare against it.
         */
        private long generation;

        /**
         * A portal re-joining with the same UUID replaces its old entry.
         */
        private void add(Portal portal) {
            ordinary.put(portal.getUUID(), new WeakReference<>(portal));
            dirty = true;
            generation++;
        }

        private void remove(Portal portal) {
            // The generation is bumped only when the portal was actually indexed.
            if (ordinary.remove(portal.getUUID()) != null) {
                dirty = true;
                generation++;
            }
        }

        private void markDirty() {
            dirty = true;
            generation++;
        }

        private long generation() {
            return generation;
        }

        /**
         * Rebuilds when dirty or after 20 ticks. The rebuild prunes collected, removed or moved
         * entries from the ordinary map, then merges global portals by UUID. The expiry keeps
         * global portals from going more than 20 ticks unread.
         */
        private List<Portal> portals(ServerLevel level, long gameTime) {
            if (!dirty && gameTime < snapshotExpiresAt) {
                return snapshot;
            }

            LinkedHashMap<UUID, Portal> current = new LinkedHashMap<>();
            Iterator<Map.Entry<UUID, WeakReference<Portal>>> iterator = ordinary.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, WeakReference<Portal>> entry = iterator.next();
                Portal portal = entry.getValue().get();
                if (portal == null || portal.isRemoved() || portal.level() != level) {
                    iterator.remove();
                    continue;
                }
                current.put(entry.getKey(), portal);
            }
            for (Portal portal : GlobalPortalStorage.getGlobalPortals(level)) {
                if (portal != null && !portal.isRemoved() && portal.level() == level) {
                    current.put(portal.getUUID(), portal);
                }
            }

            // Changes in membership are detected by size, then by identity per UUID. For example,
            // snapshot [A, B] against current [A, C] has the same size, but the lookup for B
            // returns null, so the sets count as changed.
            boolean membershipChanged = snapshot.size() != current.size();
            if (!membershipChanged) {
                for (Portal previous : snapshot) {
                    if (current.get(previous.getUUID()) != previous) {
                        membershipChanged = true;
                        break;
                    }
                }
            }

            // An immutable list is shared with callers, so they cannot alter the cached snapshot.
            snapshot = current.isEmpty() ? List.of() : List.copyOf(current.values());
            snapshotExpiresAt = gameTime + CACHE_TICKS;
            dirty = false;
            if (membershipChanged) {
                generation++;
            }
            return snapshot;
        }
    }
}
