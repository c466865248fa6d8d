/*
 * Carries fluid flow through portal entities on the server. When a fluid tries to spread into a
 * portal's aperture, the near-side placement is suppressed and a bridge is recorded; once due, the
 * bridge writes a flowing fluid one level weaker just past the matching point on the destination
 * side. Static maps hold per-cell aperture counts, active bridges keyed by source and entry cell,
 * and reverse indexes by position, so block changes, feedback checks and cleanup can find bridges
 * without scanning. Event handlers register apertures as portals appear, wake bridges when their
 * source cells change, and on each server tick refresh due bridges under a per-tick cap. Releasing
 * a bridge removes its owned proxies and barriers and schedules decay; level unload tears down
 * every bridge touching that dimension.
 */
package com.drarezo.fullimmersion;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public final class PortalFluidCompatibility
{
    /**
     * Tolerance in blocks for plane-distance tests in findPortalCrossedByFluid. When both
     * endpoints are within it, the movement runs along the plane and is ignored. When the product
     * of the two signed distances is at or below it, the movement counts as crossing the plane.
     */
    private static final double FRONT_SIDE_EPSILON = 0.03D;
    /**
     * Distance from a portal plane inside which a target cell counts as having entered the portal
     * volume. isInsidePortalFluidExclusion uses the same distance for its exclusion test.
     */
    private static final double PORTAL_VOLUME_GRACE = 0.85D;
    /**
     * Margin passed to the portal projection test for crossings and exclusion. It is much looser
     * than the 0.25 margin used when registering aperture cells, so fluid near a portal's rim is
     * still caught.
     */
    private static final double PROJECTION_LENIENCE = 1.85D;
    /**
     * Upper bound on ACTIVE_BRIDGES. rememberBridge evicts and releases the oldest entries, in
     * insertion order, until the size is back under it.
     */
    private static final int MAX_BRIDGES = 512;
    /**
     * At most this many due bridges are refreshed per server tick. Any further due bridges stay in
     * the map and set the next wake to the following tick.
     */
    private static final int MAX_BRIDGE_REFRESHES_PER_TICK = 32;

    /**
     * Number of registered portals that claim each (dimension, cell). A cell stays an aperture
     * while its count is at least 1, so two overlapping portals don't unregister each other's
     * cells.
     */
    private static final Map<ApertureKey, Integer> PORTAL_APERTURES = new LinkedHashMap<>();
    /**
     * Insertion order matters here: onServerTick walks bridges in this order, and eviction in
     * rememberBridge removes from the front. Re-putting an existing key keeps its original
     * position.
     */
    private static final Map<BridgeKey, BridgeRecord> ACTIVE_BRIDGES = new LinkedHashMap<>();
    /**
     * Bridges by the cell whose fluid drives them. A change at that cell wakes the bridge.
     */
    private static final Map<ApertureKey, Set<BridgeKey>> BRIDGES_BY_SOURCE = new LinkedHashMap<>();
    /**
     * Bridges by the destination cell that receives the bridged fluid. This index drives the
     * solver's virtual fluid and the outlet exemption from placement blocking.
     */
    private static final Map<ApertureKey, Set<BridgeKey>> BRIDGES_BY_DESTINATION = new LinkedHashMap<>();
    /**
     * Each bridge's entry cell and destination fluid cell. Fluid spreading out of these cells is
     * absorbed instead of bridged again, and placeBridgeFlow may lower fluid there.
     */
    private static final Map<ApertureKey, Set<BridgeKey>> BRIDGE_EMITTERS = new LinkedHashMap<>();
    /**
     * Each bridge's entry cell and destination barrier cell. A proxy or barrier block here is only
     * removed when no other active bridge claims the cell.
     */
    private static final Map<ApertureKey, Set<BridgeKey>> BRIDGE_CELL_OWNERS = new LinkedHashMap<>();
    /**
     * Every cell within Manhattan distance 4 of a bridge outlet, mapped to that bridge.
     * isBridgeFeedback uses it to stop outlet fluid from being sent back through a portal.
     */
    private static final Map<ApertureKey, Set<BridgeKey>> BRIDGE_FEEDBACK_ZONES = new LinkedHashMap<>();
    /**
     * Bridges by the portal that carries them, keyed by entry dimension and portal UUID. Used when
     * a portal leaves and by isFluidTransmittingPortal.
     */
    private static final Map<PortalKey, Set<BridgeKey>> BRIDGES_BY_PORTAL = new LinkedHashMap<>();
    /**
     * Cells registered for each portal. They are needed so the counts in PORTAL_APERTURES can be
     * decremented exactly when the portal changes or leaves.
     */
    private static final Map<PortalKey, Set<BlockPos>> APERTURES_BY_PORTAL = new LinkedHashMap<>();
    /**
     * Dimensions currently being torn down. Bridging and deferred barrier cleanup refuse these
     * dimensions while onLevelUnload is changing their blocks.
     */
    private static final Set<ResourceKey<Level>> UNLOADING_LEVELS = new LinkedHashSet<>();
    /**
     * Marks the single cell placeBridgeFlow is writing on this thread.
     * shouldBlockOrdinaryFluidPlacement then lets that write through instead of blocking it as
     * fluid entering a portal.
     */
    private static final ThreadLocal<BridgePlacement> ACTIVE_BRIDGE_PLACEMENT = new ThreadLocal<>();
    /**
     * Barrier removals deferred by one game tick after a portal leaves.
     */
    private static final List<PendingBarrierCleanup> PENDING_BARRIER_CLEANUPS = new ArrayList<>();
    /**
     * Source cells reported by onBlockStateChanged. The set deduplicates them, and they are
     * drained at the next server tick.
     */
    private static final Set<ApertureKey> PENDING_SOURCE_WAKES = new LinkedHashSet<>();
    /**
     * Portals seen before they were ready to register. Each is retried every tick until it is
     * ready, removed, or past its expiry.
     */
    private static final Map<PortalKey, PendingPortalRegistration> PENDING_PORTAL_REGISTRATIONS = new LinkedHashMap<>();
    /**
     * A queued registration expires 100 game ticks after it was last queued.
     */
    private static final long PORTAL_REGISTRATION_GRACE_TICKS = 100L;
    /**
     * Portals whose inflated bounding box covers more cells than this are not registered.
     */
    private static final int MAX_APERTURE_CELLS_PER_PORTAL = 4096;
    /**
     * Earliest game tick at which any bridge is due. Long.MAX_VALUE means nothing is scheduled,
     * and onServerTick skips the bridge scan until this tick is reached.
     */
    private static long nextBridgeWakeTick = Long.MAX_VALUE;

    private PortalFluidCompatibility()
    {
    }

    /**
     * Reports true only while at least one active bridge is indexed to this portal in this
     * dimension. Null arguments give false.
     */
    public static boolean isFluidTransmittingPortal( ResourceKey<Level> dimension, UUID portalUuid )
    {
        if ( dimension == null || portalUuid == null )
        {
            return false;
        }

        Set<BridgeKey> bridges = BRIDGES_BY_PORTAL.get( new PortalKey( dimension, portalUuid ) );
        return bridges != null && !bridges.isEmpty();
    }

    /**
     * Besides portals with an active bridge, a portal face counts as wet when a fluid proxy block
     * entity lies in the 5x5x5 cube around nearPoint, shows the face nearest the portal normal,
     * sits within 0.75 blocks of the plane, and projects inside the portal with a 0.35 margin.
     */
    public static boolean isPersistedWetPortalFace( Level level, Portal portal, Vec3 nearPoint )
    {
        if ( level == null || portal == null || nearPoint == null )
        {
            return false;
        }

        if ( isFluidTransmittingPortal( level.dimension(), portal.getUUID() ) )
        {
            return true;
        }

        // Entry-side proxies are configured with the face nearest the portal normal as their
        // visible side, so only proxies facing this way are matched.
        Direction wetFace = Direction.getNearest( portal.getNormal().x, portal.getNormal().y, portal.getNormal().z );
        BlockPos center = BlockPos.containing( nearPoint );
        for ( BlockPos pos : BlockPos.betweenClosed( center.offset( -2, -2, -2 ), center.offset( 2, 2, 2 ) ) )
        {
            if ( level.getBlockEntity( pos ) instanceof PortalFluidProxyBlockEntity proxy
                    && proxy.getVisibleSide() == wetFace )
            {
                Vec3 proxyCenter = Vec3.atCenterOf( pos );
                if ( Math.abs( portal.getDistanceToPlane( proxyCenter ) ) > 0.75D )
                {
                    continue;
                }

                // Moves the proxy centre onto the plane along the normal by its signed distance
                // before the containment test.
                Vec3 projected = proxyCenter.subtract( portal.getNormal().scale( portal.getDistanceToPlane( proxyCenter ) ) );
                if ( PortalGeometryCompat.isPointInPortalProjection( portal, projected, 0.35D ) )
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs at highest priority so it decides before other listeners see the placement. If the
     * target cell itself belongs to a portal (portal block, barrier, proxy or aperture cell), the
     * placement is cancelled by restoring the original state, whether or not a bridge was made. If
     * only a neighbour belongs to a portal, the placement proceeds and a bridge from the target
     * cell toward that neighbour is attempted.
     */
    @SubscribeEvent( priority = EventPriority.HIGHEST )
    public static void onFluidPlaceBlock( BlockEvent.FluidPlaceBlockEvent event )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( event.getLevel() instanceof ServerLevel level ) )
        {
            return;
        }

        // Uses the new state's fluid, falling back to the fluid at the liquid's own position when
        // the new state carries none.
        FluidState fluid = event.getNewState().getFluidState();
        if ( fluid.isEmpty() )
        {
            fluid = level.getFluidState( event.getLiquidPos() );
        }
        if ( fluid.isEmpty() )
        {
            return;
        }

        BlockPos exactAperture = resolveExactPortalFluidTarget( level, event.getPos() );
        // The bridge is driven from the liquid's position, since the target cell is the aperture
        // itself.
        if ( exactAperture != null && tryBridgeFluidPlacement( level, event.getLiquidPos(), exactAperture, fluid ) )
        {
            event.setNewState( event.getOriginalState() );
            return;
        }

        // Fluid is kept out of an aperture cell even when no bridge could be made.
        if ( exactAperture != null )
        {
            event.setNewState( event.getOriginalState() );
            return;
        }

        BlockPos adjacentAperture = resolveAdjacentPortalFluidTarget( level, event.getPos() );
        if ( adjacentAperture != null )
        {
            // Here the target cell is the fluid's new home beside the aperture, so it becomes the
            // bridge source.
            tryBridgeFluidPlacement( level, event.getPos(), adjacentAperture, fluid );
        }
    }

    /**
     * A neighbour notification at a position re-evaluates every bridge whose source cell is that
     * position.
     */
    @SubscribeEvent( priority = EventPriority.HIGHEST )
    public static void onNeighborNotify( BlockEvent.NeighborNotifyEvent event )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( event.getLevel() instanceof ServerLevel level ) )
        {
            return;
        }

        wakeBridgesForSource( level, event.getPos() );
    }

    /**
     * Queues a wake only for positions already indexed as a bridge source, so ordinary block
     * changes cost a single map lookup. The wake itself runs on the next server tick.
     */
    public static void onBlockStateChanged( Level level, BlockPos pos )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( level instanceof ServerLevel serverLevel )
                || indexedKeys( BRIDGES_BY_SOURCE, serverLevel.dimension(), pos ).isEmpty() )
        {
            return;
        }

        PENDING_SOURCE_WAKES.add( new ApertureKey( serverLevel.dimension(), pos.immutable() ) );
    }

    /**
     * Takes a snapshot and removes exactly those entries, so wakes queued while this loop changes
     * blocks stay queued for the next tick instead of breaking the iteration. Dimensions that no
     * longer have a level are skipped.
     */
    private static void runPendingSourceWakes( MinecraftServer server )
    {
        if ( PENDING_SOURCE_WAKES.isEmpty() )
        {
            return;
        }

        List<ApertureKey> pending = new ArrayList<>( PENDING_SOURCE_WAKES );
        PENDING_SOURCE_WAKES.removeAll( pending );
        for ( ApertureKey key : pending )
        {
            ServerLevel level = server.getLevel( key.dimension() );
            if ( level != null )
            {
                wakeBridgesForSource( level, key.pos() );
            }
        }
    }

    /**
     * Order per tick: pending portal registrations, due barrier cleanups, queued source wakes,
     * then the bridge scan. The bridge scan is skipped entirely when no bridge exists or the
     * earliest due tick has not yet been reached.
     */
    @SubscribeEvent
    public static void onServerTick( ServerTickEvent.Post event )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || event.getServer() == null )
        {
            return;
        }

        runPendingPortalRegistrations( event.getServer() );
        runPendingBarrierCleanups( event.getServer().overworld().getGameTime() );
        runPendingSourceWakes( event.getServer() );

        if ( ACTIVE_BRIDGES.isEmpty() )
        {
            return;
        }

        long gameTime = event.getServer().overworld().getGameTime();
        if ( gameTime < nextBridgeWakeTick )
        {
            return;
        }

        long nextWake = Long.MAX_VALUE;
        int refreshedThisTick = 0;
        List<BridgeRelease> releases = new ArrayList<>();

        Iterator<Map.Entry<BridgeKey, BridgeRecord>> iterator = ACTIVE_BRIDGES.entrySet().iterator();
        while ( iterator.hasNext() )
        {
            Map.Entry<BridgeKey, BridgeRecord> entry = iterator.next();
            BridgeRecord record = entry.getValue();
            // A bridge not yet due only contributes its due tick to the next wake.
            if ( record.nextEmitTick() > gameTime )
            {
                nextWake = Math.min( nextWake, record.nextEmitTick() );
                continue;
            }

            ServerLevel source = event.getServer().getLevel( record.sourceDimension() );
            ServerLevel destination = event.getServer().getLevel( record.destinationDimension() );
            // A bridge whose level is missing is dropped from the map and indexes without touching
            // blocks, since there is no level to edit.
            if ( source == null || destination == null )
            {
                unindexBridge( entry.getKey(), record );
                iterator.remove();
                continue;
            }

            // Over the cap, a due bridge is left untouched and the scan is asked to run again next
            // tick.
            if ( refreshedThisTick >= MAX_BRIDGE_REFRESHES_PER_TICK )
            {
                nextWake = Math.min( nextWake, gameTime + 1L );
                continue;
            }

            refreshedThisTick++;
            // refreshBridge returns null when the bridge should end. Such releases are collected
            // and run after the loop, once the iterator is no longer in use.
            BridgeRecord updated = refreshBridge( source, destination, record, gameTime );
            if ( updated == null )
            {
                unindexBridge( entry.getKey(), record );
                iterator.remove();
                releases.add( new BridgeRelease( destination, record ) );
            }
            else
            {
                // A successful refresh stores nextEmitTick as Long.MAX_VALUE, so the bridge sleeps
                // until wakeBridgesForSource reschedules it.
                entry.setValue( updated );
                nextWake = Math.min( nextWake, updated.nextEmitTick() );
            }
        }

        for ( BridgeRelease release : releases )
        {
            releaseBridge( release.destination(), release.record() );
        }

        // Example: one bridge refreshed at tick 100 sleeps at Long.MAX_VALUE, so the scan stops
        // until a source change sets a due tick such as 105.
        nextBridgeWakeTick = ACTIVE_BRIDGES.isEmpty() ? Long.MAX_VALUE : nextWake;
    }

    @SubscribeEvent
    public static void onPortalEntityJoin( EntityJoinLevelEvent event )
    {
        if ( FullImmersionConfig.FLUID_FLOW.get()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof Portal portal )
        {
            queuePortalRegistration( level, portal );
        }
    }

    /**
     * Entry point for portals created outside the entity join event. Null entries and portals not
     * in a server level are skipped.
     */
    public static void onCustomPortalsGenerated( Portal[] portals )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || portals == null )
        {
            return;
        }

        for ( Portal portal : portals )
        {
            if ( portal != null && portal.level() instanceof ServerLevel level )
            {
                queuePortalRegistration( level, portal );
            }
        }
    }

    /**
     * Sends the seam packets of every active bridge to the joining player only.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn( PlayerEvent.PlayerLoggedInEvent event )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( event.getEntity() instanceof ServerPlayer player ) )
        {
            return;
        }

        for ( BridgeRecord record : ACTIVE_BRIDGES.values() )
        {
            syncBridgeSeams( player.server, record, player );
        }
    }

    /**
     * Order matters: the pending registration is dropped, the aperture counts are decremented,
     * then bridges carried by this portal are released, and finally the former aperture cells are
     * queued for barrier removal on the next tick.
     */
    @SubscribeEvent
    public static void onPortalEntityLeave( EntityLeaveLevelEvent event )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( event.getLevel() instanceof ServerLevel level )
                || !( event.getEntity() instanceof Portal portal ) )
        {
            return;
        }

        PENDING_PORTAL_REGISTRATIONS.remove( new PortalKey( level.dimension(), portal.getUUID() ) );
        Set<BlockPos> apertureCells = unregisterPortalApertureCells( level, portal );
        removeBridgesForPortal( level, portal.getUUID() );
        queueBarrierCleanup( level, apertureCells );
    }

    /**
     * The unloading marker is cleared even when fluid flow is disabled. Global portals that pass
     * the validity checks are registered at once; entity portals go through the queue, which
     * registers them immediately when ready.
     */
    @SubscribeEvent
    public static void onLevelLoad( LevelEvent.Load event )
    {
        if ( !( event.getLevel() instanceof ServerLevel level ) )
        {
            return;
        }

        UNLOADING_LEVELS.remove( level.dimension() );

        if ( !FullImmersionConfig.FLUID_FLOW.get() )
        {
            return;
        }

        for ( Portal portal : GlobalPortalStorage.getGlobalPortals( level ) )
        {
            if ( portal.isPortalValid() && portal.isVisible() && portal.getTeleportable() )
            {
                registerPortalApertureCells( level, portal );
            }
        }

        for ( Entity entity : level.getAllEntities() )
        {
            if ( entity instanceof Portal portal )
            {
                queuePortalRegistration( level, portal );
            }
        }
    }

    /**
     * Marks the dimension as unloading first, so bridging and deferred cleanup refuse it while
     * blocks change. Bridges with this dimension as source, entry or destination are removed from
     * the map and indexes before any block is touched. Afterwards every per-dimension entry is
     * purged from all maps and queues, and the marker is cleared.
     */
    @SubscribeEvent
    public static void onLevelUnload( LevelEvent.Unload event )
    {
        if ( !( event.getLevel() instanceof ServerLevel level ) )
        {
            return;
        }

        ResourceKey<Level> dimension = level.dimension();
        UNLOADING_LEVELS.add( dimension );

        List<BridgeRecord> releases = new ArrayList<>();
        Iterator<Map.Entry<BridgeKey, BridgeRecord>> bridges = ACTIVE_BRIDGES.entrySet().iterator();
        while ( bridges.hasNext() )
        {
            Map.Entry<BridgeKey, BridgeRecord> entry = bridges.next();
            BridgeRecord record = entry.getValue();
            if ( record.sourceDimension().equals( dimension )
                    || record.entryDimension().equals( dimension )
                    || record.destinationDimension().equals( dimension ) )
            {
                unindexBridge( entry.getKey(), record );
                bridges.remove();
                releases.add( record );
            }
        }

        MinecraftServer server = level.getServer();
        for ( BridgeRecord record : releases )
        {
            // The unloading side is cleaned directly from its level. releaseBridge is then told
            // the dimension is unavailable, so it only handles the other side.
            cleanupUnloadingBridgeSide( level, record );
            releaseBridge( server, record, dimension );
        }

        APERTURES_BY_PORTAL.keySet().removeIf( key -> key.dimension().equals( dimension ) );
        PORTAL_APERTURES.keySet().removeIf( key -> key.dimension().equals( dimension ) );
        purgeIndexDimension( BRIDGES_BY_SOURCE, dimension );
        purgeIndexDimension( BRIDGES_BY_DESTINATION, dimension );
        purgeIndexDimension( BRIDGE_EMITTERS, dimension );
        purgeIndexDimension( BRIDGE_CELL_OWNERS, dimension );
        purgeIndexDimension( BRIDGE_FEEDBACK_ZONES, dimension );
        BRIDGES_BY_PORTAL.keySet().removeIf( key -> key.dimension().equals( dimension ) );
        PENDING_BARRIER_CLEANUPS.removeIf( cleanup -> cleanup.dimension().equals( dimension ) );
        PENDING_SOURCE_WAKES.removeIf( wake -> wake.dimension().equals( dimension ) );
        PENDING_PORTAL_REGISTRATIONS.keySet().removeIf( key -> key.dimension().equals( dimension ) );
        if ( ACTIVE_BRIDGES.isEmpty() )
        {
            nextBridgeWakeTick = Long.MAX_VALUE;
        }
        UNLOADING_LEVELS.remove( dimension );
    }

    /**
     * Returns true when the flow from fromPos to toPos crosses a usable portal, meaning the
     * caller's flow is handled. That holds even when no bridge is made: for an emitter source,
     * feedback, a destination that is not a server level, or water headed to an ultra-warm
     * dimension. It returns false when disabled, off-server, given empty fluid, unloading, or when
     * no portal is crossed.
     */
    public static boolean tryBridgeFluidPlacement( BlockGetter level, BlockPos fromPos, BlockPos toPos, FluidState fluid )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( level instanceof ServerLevel serverLevel )
                || fluid.isEmpty()
                || UNLOADING_LEVELS.contains( serverLevel.dimension() ) )
        {
            return false;
        }

        BlockPos bridgeTarget = resolveExactPortalFluidTarget( serverLevel, toPos );
        if ( bridgeTarget != null )
        {
            toPos = bridgeTarget;
        }

        Vec3 sourceCenter = Vec3.atCenterOf( fromPos );
        Vec3 targetCenter = Vec3.atCenterOf( toPos );
        // The crossing test uses a ray from the centre of the source cell to the centre of the
        // target cell.
        PortalFluidHit portalHit = findPortalCrossedByFluid( serverLevel, sourceCenter, targetCenter );
        if ( portalHit == null )
        {
            return false;
        }

        // Makes sure the crossed portal's aperture cells are known, so later placements into them
        // are blocked.
        ensurePortalApertureRegistered( serverLevel, portalHit.portal() );
        // Flow leaving a cell that is already a bridge's entry or outlet is absorbed without
        // starting a new bridge.
        if ( isBridgeEmitter( serverLevel, fromPos ) )
        {
            return true;
        }

        // Flow near a bridge outlet, of the same fluid, through a portal leading back to that
        // bridge's source dimension, is absorbed. This keeps outlet fluid from being bridged back.
        if ( isBridgeFeedback( serverLevel, fromPos, fluid, portalHit.portal() ) )
        {
            return true;
        }

        if ( !( portalHit.portal().getDestinationWorld() instanceof ServerLevel destination ) )
        {
            return true;
        }

        // The bridge is driven by the strongest same-type fluid at the source cell or its six
        // neighbours, not just the fluid passed in.
        FluidState drivingFluid = strongestDrivingFluid( serverLevel, fromPos, fluid );
        if ( !canFluidExistInDestination( drivingFluid, destination ) )
        {
            return true;
        }

        bridgeFluid( serverLevel, fromPos, toPos, portalHit.portal(), destination, drivingFluid,
                targetCenter.subtract( sourceCenter ), portalHit.crossingPoint() );
        return true;
    }

    /**
     * Lets a fluid solver see a virtual fluid at a bridge outlet. The first indexed bridge at this
     * destination cell that carries the same fluid type and has emitted at least once supplies a
     * flowing state at its output amount. Any other cell reads as empty.
     */
    public static FluidState getVirtualPortalFluidForSolver( Level level, BlockPos pos, Fluid fluid )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( level instanceof ServerLevel serverLevel )
                || fluid == null
                || ACTIVE_BRIDGES.isEmpty() )
        {
            return Fluids.EMPTY.defaultFluidState();
        }

        for ( BridgeKey key : indexedKeys( BRIDGES_BY_DESTINATION, serverLevel.dimension(), pos ) )
        {
            BridgeRecord record = ACTIVE_BRIDGES.get( key );
            if ( record != null && record.fluid().getType().isSame( fluid ) && record.emitted() )
            {
                return flowingState( record.fluid(), record.outputAmount() );
            }
        }

        return Fluids.EMPTY.defaultFluidState();
    }

    /**
     * Prefers the fluid actually present at fromPos, falling back to the passed fluid's default
     * state. If both are empty, nothing is bridged and false is returned.
     */
    public static boolean tryBridgeFluidPlacement( BlockGetter level, BlockPos fromPos, BlockPos toPos, Fluid fluid )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || !( level instanceof ServerLevel serverLevel )
                || UNLOADING_LEVELS.contains( serverLevel.dimension() ) )
        {
            return false;
        }

        FluidState fluidState = serverLevel.getFluidState( fromPos );
        if ( fluidState.isEmpty() )
        {
            fluidState = fluid == null ? Fluids.EMPTY.defaultFluidState() : fluid.defaultFluidState();
        }

        return !fluidState.isEmpty() && tryBridgeFluidPlacement( serverLevel, fromPos, toPos, fluidState );
    }

    /**
     * Discards the result; callers of this form don't need to know whether the flow was absorbed.
     */
    public static void tryBridgeFluidIntoPortalBlock( BlockGetter level, BlockPos fromPos, BlockPos toPos, Fluid fluid )
    {
        tryBridgeFluidPlacement( level, fromPos, toPos, fluid );
    }

    /**
     * Targets the neighbour of fromPos in the given direction. A null direction does nothing.
     */
    public static void tryBridgeFluidIntoPortalBlock( BlockGetter level, BlockPos fromPos, Direction direction, Fluid fluid )
    {
        if ( direction != null )
        {
            tryBridgeFluidPlacement( level, fromPos, fromPos.relative( direction ), fluid );
        }
    }

    /**
     * Acts only while barrierPos still holds a barrier or proxy. Bridges sourced at changedPos are
     * woken first. Then fluid at changedPos, or else the first fluid found among the barrier's six
     * neighbours in Direction.values() order, is bridged into the barrier cell. A barrier or proxy
     * with no fluid next to it and no usable portal within 2 blocks is replaced by air.
     */
    public static void tryBridgeFromBarrier( ServerLevel level, BlockPos barrierPos, BlockPos changedPos )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || ( !level.getBlockState( barrierPos ).is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() )
                && !level.getBlockState( barrierPos ).is( FullImmersionContent.PORTAL_FLUID_PROXY.get() ) ) )
        {
            return;
        }

        wakeBridgesForSource( level, changedPos );
        FluidState changedFluid = level.getFluidState( changedPos );
        if ( !changedFluid.isEmpty() )
        {
            tryBridgeFluidPlacement( level, changedPos, barrierPos, changedFluid );
            return;
        }

        for ( Direction direction : Direction.values() )
        {
            BlockPos neighbor = barrierPos.relative( direction );
            FluidState fluid = level.getFluidState( neighbor );
            if ( !fluid.isEmpty() )
            {
                tryBridgeFluidPlacement( level, neighbor, barrierPos, fluid );
                return;
            }
        }

        if ( !hasNearbyPortal( level, barrierPos ) )
        {
            level.setBlock( barrierPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
        }
    }

    /**
     * Returns false for states without fluid and for the cell placeBridgeFlow is writing on this
     * thread. Bridge outlets and their six neighbours stay open so bridged fluid can spread from
     * the outlet. Otherwise it blocks fluid entering a vanilla portal block or any cell within
     * 0.85 blocks of a portal plane whose projection falls inside the portal with the 1.85 margin.
     */
    public static boolean shouldBlockOrdinaryFluidPlacement( Level level, BlockPos pos, BlockState newState )
    {
        if ( !FullImmersionConfig.FLUID_FLOW.get()
                || newState.getFluidState().isEmpty()
                || isActiveBridgePlacement( level, pos ) )
        {
            return false;
        }

        if ( isBridgeOutletOrDownstream( level, pos ) )
        {
            return false;
        }

        return isPortalBlock( level.getBlockState( pos ) ) || isInsidePortalFluidExclusion( level, pos );
    }

    public static boolean shouldBlockFluidAtExistingBlock( Level level, BlockPos pos )
    {
        return resolveExactPortalFluidTarget( level, pos ) != null;
    }

    /**
     * Checks the given state directly. The registered-aperture test only applies when the getter
     * is a real Level.
     */
    public static boolean shouldBlockFluidAtExistingBlock( BlockGetter level, BlockPos pos, BlockState existing )
    {
        return isPortalBlock( existing )
                || isPortalFluidBarrier( existing )
                || isPortalFluidProxy( existing )
                || level instanceof Level realLevel && isKnownPortalAperture( realLevel, pos );
    }

    /**
     * Returns pos itself when the cell is a vanilla portal block, a fluid barrier, a fluid proxy
     * or a registered aperture cell, and null otherwise. Callers treat a non-null result as "this
     * cell belongs to a portal".
     */
    public static BlockPos resolveExactPortalFluidTarget( Level level, BlockPos pos )
    {
        BlockState existing = level.getBlockState( pos );
        if ( isPortalBlock( existing ) || isPortalFluidBarrier( existing ) || isPortalFluidProxy( existing ) || isKnownPortalAperture( level, pos ) )
        {
            return pos;
        }

        return null;
    }

    /**
     * Returns the first neighbour, in Direction.values() order (down, up, north, south, west,
     * east), that belongs to a portal, or null if none does.
     */
    public static BlockPos resolveAdjacentPortalFluidTarget( Level level, BlockPos pos )
    {
        for ( Direction direction : Direction.values() )
        {
            BlockPos neighbor = pos.relative( direction );
            if ( resolveExactPortalFluidTarget( level, neighbor ) != null )
            {
                return neighbor;
            }
        }

        return null;
    }

    public static boolean isPortalFluidBarrier( BlockState state )
    {
        return state.is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() );
    }

    public static boolean isPortalFluidProxy( BlockState state )
    {
        return state.is( FullImmersionContent.PORTAL_FLUID_PROXY.get() );
    }

    public static boolean isKnownPortalAperture( Level level, BlockPos pos )
    {
        return PORTAL_APERTURES.containsKey( new ApertureKey( level.dimension(), pos.immutable() ) );
    }

    /**
     * True for any bridge's entry cell or destination fluid cell. Non-server levels give false.
     */
    public static boolean isBridgeEmitter( Level level, BlockPos pos )
    {
        if ( !( level instanceof ServerLevel serverLevel ) )
        {
            return false;
        }

        return !indexedKeys( BRIDGE_EMITTERS, serverLevel.dimension(), pos ).isEmpty();
    }

    /**
     * True at a bridge's destination cell or any of its six face neighbours in this dimension.
     */
    private static boolean isBridgeOutletOrDownstream( Level level, BlockPos pos )
    {
        if ( !( level instanceof ServerLevel serverLevel ) )
        {
            return false;
        }

        if ( !indexedKeys( BRIDGES_BY_DESTINATION, serverLevel.dimension(), pos ).isEmpty() )
        {
            return true;
        }

        for ( Direction direction : Direction.values() )
        {
            if ( !indexedKeys( BRIDGES_BY_DESTINATION, serverLevel.dimension(), pos.relative( direction ) ).isEmpty() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For a ray that hit a block, reports whether a crossed portal lies strictly nearer the start,
     * with a 0.0001 tolerance. Example: a block hit 3.0 away and a portal crossing 2.5 away give
     * true. Misses and non-server levels give false.
     */
    public static boolean portalIntersectsRayBefore( Level level, Vec3 start, Vec3 end, BlockHitResult localHit )
    {
        if ( !( level instanceof ServerLevel serverLevel ) || localHit.getType() == HitResult.Type.MISS )
        {
            return false;
        }

        double blockDistance = start.distanceTo( localHit.getLocation() );
        PortalFluidHit portalHit = findPortalCrossedByFluid( serverLevel, start, end );
        return portalHit != null && start.distanceTo( portalHit.crossingPoint() ) + 0.0001D < blockDistance;
    }

    /**
     * Computes where the fluid comes out on the destination side and records the bridge; no fluid
     * is written here. The first emit tick, one fluid tick delay ahead, makes onServerTick call
     * refreshBridge, which places the fluid. Example: a water source with amount 8 gives exit
     * amount 7. A source at amount 1 gives 0, and nothing is bridged.
     */
    private static void bridgeFluid( ServerLevel sourceLevel, BlockPos sourcePos, BlockPos entryPos, Portal portal,
            ServerLevel destination, FluidState fluid, Vec3 flowVector, Vec3 crossingPoint )
    {
        if ( UNLOADING_LEVELS.contains( sourceLevel.dimension() )
                || UNLOADING_LEVELS.contains( destination.dimension() ) )
        {
            return;
        }

        int sourceAmount = fluid.getAmount();
        int exitAmount = sourceAmount - 1;
        if ( exitAmount <= 0 )
        {
            return;
        }

        // The crossing point and the flow vector are mapped through the portal transform. A
        // zero-length flow, where source and target centres coincide, falls back to the portal's
        // content direction.
        Vec3 transformedCrossing = portal.transformPoint( crossingPoint );
        Vec3 transformedFlow = portal.transformLocalVec( flowVector );
        if ( transformedFlow.lengthSqr() < 0.000001D )
        {
            transformedFlow = portal.getContentDirection();
        }
        Vec3 outputDirection = transformedFlow.normalize();
        // The output face is the axis nearest the transformed flow. Example: crossing (10.0, 64.5,
        // 3.5) with face EAST is nudged to (10.01, 64.5, 3.5), giving barrier cell (10, 64, 3) and
        // destination cell (11, 64, 3).
        Direction outputFace = Direction.getNearest( outputDirection.x, outputDirection.y, outputDirection.z );
        // The entry-side proxy faces along the source portal normal.
        Direction sourceVisibleFace = Direction.getNearest( portal.getNormal().x, portal.getNormal().y, portal.getNormal().z );
        BlockPos destinationBarrierPos = destinationBarrierPos( transformedCrossing, outputFace );
        BlockPos destinationPos = destinationBarrierPos.relative( outputFace );

        if ( !sourceLevel.isLoaded( entryPos )
                || !destination.isLoaded( destinationBarrierPos )
                || !destination.isLoaded( destinationPos )
                || !canAcceptBridgeFlow( destination, destinationPos, fluid ) )
        {
            return;
        }

        FluidState exitFluid = flowingState( fluid, exitAmount );
        if ( exitFluid.isEmpty() )
        {
            return;
        }

        if ( !placeAndRememberBridge( sourceLevel, sourcePos, entryPos, destination, destinationBarrierPos, destinationPos,
                portal.getUUID(), fluid, exitAmount, sourceVisibleFace, outputFace ) )
        {
            return;
        }
    }

    /**
     * Checks again that the exit fluid is non-empty, all cells are loaded and the destination
     * accepts the flow. A previous record under the same key that points elsewhere is unindexed,
     * removed and fully cleaned up, including its owned destination fluid, before the new record
     * is stored. Proxies are then placed on both sides and seam packets sent. Returns true even
     * when rememberBridge keeps an unchanged record.
     */
    private static boolean placeAndRememberBridge( ServerLevel sourceLevel, BlockPos sourcePos, BlockPos entryPos,
            ServerLevel destination, BlockPos destinationBarrierPos, BlockPos destinationPos, UUID sourcePortalUuid,
            FluidState fluid, int outputAmount, Direction sourceVisibleFace,
            Direction destinationVisibleFace )
    {
        if ( flowingState( fluid, outputAmount ).isEmpty()
                || !sourceLevel.isLoaded( entryPos )
                || !destination.isLoaded( destinationBarrierPos )
                || !destination.isLoaded( destinationPos )
                || !canAcceptBridgeFlow( destination, destinationPos, flowingState( fluid, outputAmount ) ) )
        {
            return false;
        }

        // The key uses the source level's dimension for both source and entry, so a bridge is
        // identified by its source cell and entry cell within one level.
        BridgeKey key = new BridgeKey( sourceLevel.dimension(), sourcePos.immutable(), sourceLevel.dimension(), entryPos.immutable() );
        BridgeRecord previous = ACTIVE_BRIDGES.get( key );
        if ( previous != null
                && ( !previous.entryDimension().equals( sourceLevel.dimension() )
                || !previous.entryPos().equals( entryPos )
                || !previous.destinationDimension().equals( destination.dimension() )
                || !previous.destinationBarrierPos().equals( destinationBarrierPos )
                || !previous.destinationPos().equals( destinationPos ) ) )
        {
            unindexBridge( key, previous );
            ACTIVE_BRIDGES.remove( key );
            cleanupBridge( sourceLevel.getServer(), previous );
        }
        rememberBridge( sourceLevel, sourcePos, entryPos, destination, destinationBarrierPos, destinationPos,
                sourcePortalUuid, fluid, outputAmount, sourceVisibleFace, destinationVisibleFace );
        UUID reversePortalUuid = findReversePortalUuid( sourceLevel, sourcePortalUuid );
        // The entry proxy faces the source side with the flow pointing into the portal, and
        // renders through the reverse portal if one is found.
        placeVisualProxy( sourceLevel, entryPos, fluid, sourceLevel.dimension(), sourcePos,
                sourceVisibleFace, sourceVisibleFace.getOpposite(), reversePortalUuid );
        // The destination proxy sits in the barrier cell, faces the output direction and renders
        // through the source portal.
        placeVisualProxy( destination, destinationBarrierPos, fluid, sourceLevel.dimension(), sourcePos,
                destinationVisibleFace, destinationVisibleFace, sourcePortalUuid );
        BridgeRecord current = ACTIVE_BRIDGES.get( key );
        if ( current != null )
        {
            syncBridgeSeams( sourceLevel.getServer(), current, null );
        }
        return true;
    }

    /**
     * The 0.01 nudge along the output face makes a crossing lying exactly on a block boundary
     * resolve to the cell beyond it.
     */
    private static BlockPos destinationBarrierPos( Vec3 transformedCrossing, Direction outputFace )
    {
        Vec3 faceStep = Vec3.atLowerCornerOf( outputFace.getNormal() );
        return BlockPos.containing( transformedCrossing.add( faceStep.scale( 0.01D ) ) );
    }

    /**
     * The destination accepts bridged fluid when it is loaded and either replaceable or already
     * holding the same fluid type.
     */
    private static boolean canAcceptBridgeFlow( ServerLevel level, BlockPos pos, FluidState fluid )
    {
        if ( !level.isLoaded( pos ) )
        {
            return false;
        }

        BlockState existing = level.getBlockState( pos );
        FluidState existingFluid = existing.getFluidState();
        return existing.canBeReplaced() || sameFluidFamily( existingFluid, fluid );
    }

    /**
     * Reports success when the cell already holds a barrier or a portal block. A new barrier is
     * placed only into a replaceable cell without fluid; anything else gives false.
     */
    private static boolean placeBarrierIfPossible( ServerLevel level, BlockPos pos )
    {
        BlockState existing = level.getBlockState( pos );
        if ( existing.is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() ) || isPortalBlock( existing ) )
        {
            return true;
        }

        if ( existing.getFluidState().isEmpty() && existing.canBeReplaced() )
        {
            level.setBlock( pos, FullImmersionContent.PORTAL_FLUID_BARRIER.get().defaultBlockState(), Block.UPDATE_ALL );
            return true;
        }

        return false;
    }

    /**
     * A different fluid type or a non-replaceable dry block refuses the flow. A weaker same-type
     * fluid is overwritten. indexBridge registers every outlet cell as an emitter, so an outlet
     * holding more fluid than the bridge delivers is reset down to the bridged amount; for
     * example, an existing 8 at an outlet bridged at 7 becomes 7.
     */
    private static boolean placeBridgeFlow( ServerLevel level, BlockPos pos, FluidState fluid )
    {
        BlockState existing = level.getBlockState( pos );
        FluidState existingFluid = existing.getFluidState();
        if ( !existingFluid.isEmpty() )
        {
            if ( !sameFluidFamily( existingFluid, fluid ) )
            {
                return false;
            }

            if ( existingFluid.getAmount() >= fluid.getAmount() )
            {
                // Equal or stronger fluid is kept, except at bridge emitter cells, which are reset
                // to the bridged amount.
                if ( !isBridgeEmitter( level, pos ) || existingFluid.getAmount() == fluid.getAmount() )
                {
                    return true;
                }
            }
        }
        else if ( !existing.canBeReplaced() )
        {
            return false;
        }

        // The thread-local marker lets this write pass shouldBlockOrdinaryFluidPlacement. It is
        // cleared in finally, so an exception cannot leave the cell permanently exempt.
        ACTIVE_BRIDGE_PLACEMENT.set( new BridgePlacement( level.dimension(), pos ) );
        try
        {
            level.setBlock( pos, fluid.createLegacyBlock(), Block.UPDATE_ALL );
        }
        finally
        {
            ACTIVE_BRIDGE_PLACEMENT.remove();
        }
        // A fluid tick is scheduled so the placed fluid starts spreading from the outlet.
        level.scheduleTick( pos, fluid.getType(), fluid.getType().getTickDelay( level ) );
        return true;
    }

    /**
     * Proxies are skipped on unloaded cells, for empty fluid and on vanilla portal blocks. An
     * existing proxy is reused; any other block is left alone if it holds fluid or can't be
     * replaced. The block entity is reconfigured only when a parameter differs, with a start tick
     * one fluid tick delay ahead. A block update is then sent so clients get the new data.
     */
    private static void placeVisualProxy( ServerLevel level, BlockPos pos, FluidState fluid,
            ResourceKey<Level> sourceDimension, BlockPos sourcePos, Direction visibleSide, Direction flowDirection,
            UUID renderThroughPortal )
    {
        if ( !visualSeamOverlayEnabled() )
        {
            if ( level.isLoaded( pos ) && level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_PROXY.get() ) )
            {
                level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
            }
            return;
        }

        if ( !level.isLoaded( pos )
                || fluid.isEmpty()
                || isPortalBlock( level.getBlockState( pos ) ) )
        {
            return;
        }

        BlockState existing = level.getBlockState( pos );
        if ( !existing.is( FullImmersionContent.PORTAL_FLUID_PROXY.get() )
                && !existing.getFluidState().isEmpty()
                || !existing.is( FullImmersionContent.PORTAL_FLUID_PROXY.get() ) && !existing.canBeReplaced() )
        {
            return;
        }

        if ( !existing.is( FullImmersionContent.PORTAL_FLUID_PROXY.get() ) )
        {
            level.setBlock( pos, FullImmersionContent.PORTAL_FLUID_PROXY.get().defaultBlockState(), Block.UPDATE_ALL );
        }

        if ( level.getBlockEntity( pos ) instanceof PortalFluidProxyBlockEntity proxy )
        {
            if ( proxy.matches( fluid, sourceDimension, sourcePos, visibleSide, flowDirection, renderThroughPortal ) )
            {
                return;
            }
            proxy.configure( fluid, sourceDimension, sourcePos, visibleSide, flowDirection, renderThroughPortal,
                    level.getGameTime() + Math.max( 1, fluid.getType().getTickDelay( level ) ) );
            level.sendBlockUpdated( pos, level.getBlockState( pos ), level.getBlockState( pos ), Block.UPDATE_ALL );
        }
    }

    private static boolean visualSeamOverlayEnabled()
    {
        return true;
    }

    private static Direction directionFrom( BlockPos from, BlockPos to )
    {
        return Direction.getNearest( to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ() );
    }

    /**
     * Only water headed to an ultra-warm dimension is refused; every other fluid may exist there.
     */
    private static boolean canFluidExistInDestination( FluidState fluid, ServerLevel destination )
    {
        return !fluid.is( FluidTags.WATER ) || !destination.dimensionType().ultraWarm();
    }

    /**
     * Removes destination fluid only when it is the same type and no stronger than the bridge's
     * output. Example: with output 7, a flowing 7 or weaker is cleared while a source at 8 stays.
     */
    private static void removeOwnedFluid( ServerLevel level, BlockPos pos, BridgeRecord record )
    {
        if ( !level.isLoaded( pos ) )
        {
            return;
        }

        FluidState existing = level.getFluidState( pos );
        if ( sameFluidFamily( existing, record.fluid() )
                && existing.getAmount() <= record.outputAmount() )
        {
            level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
        }
    }

    /**
     * Immediate teardown used when a bridge is replaced. Unlike releaseBridge, it deletes the
     * owned outlet fluid instead of letting it decay.
     */
    private static void cleanupBridge( MinecraftServer server, BridgeRecord record )
    {
        removeBridgeSeams( server, record );
        ServerLevel destination = server.getLevel( record.destinationDimension() );
        if ( destination != null )
        {
            removeOwnedFluid( destination, record.destinationPos(), record );
            removeOwnedProxy( destination, record.destinationBarrierPos(), record );
            removeOwnedBarrier( destination, record.destinationBarrierPos(), record );
        }

        ServerLevel source = server.getLevel( record.entryDimension() );
        if ( source != null )
        {
            removeOwnedProxy( source, record.entryPos(), record );
            removeOwnedBarrier( source, record.entryPos(), record );
        }
    }

    private static void releaseBridge( ServerLevel destination, BridgeRecord record )
    {
        releaseBridge( destination.getServer(), record, null );
    }

    /**
     * Seam packets are removed first. Each side is then cleaned unless it lies in the unavailable
     * dimension; a null dimension means both sides are cleaned. The outlet fluid is left to drain
     * through scheduled ticks rather than being deleted.
     */
    private static void releaseBridge( MinecraftServer server, BridgeRecord record, ResourceKey<Level> unavailableDimension )
    {
        removeBridgeSeams( server, record );

        if ( unavailableDimension == null || !record.destinationDimension().equals( unavailableDimension ) )
        {
            ServerLevel destination = server.getLevel( record.destinationDimension() );
            if ( destination != null )
            {
                scheduleFluidDecay( destination, record.destinationPos(), record.fluid() );
                removeOwnedProxy( destination, record.destinationBarrierPos(), record );
                removeOwnedBarrier( destination, record.destinationBarrierPos(), record );
            }
        }

        if ( unavailableDimension == null || !record.entryDimension().equals( unavailableDimension ) )
        {
            ServerLevel source = server.getLevel( record.entryDimension() );
            if ( source != null )
            {
                removeOwnedProxy( source, record.entryPos(), record );
                removeOwnedBarrier( source, record.entryPos(), record );
            }
        }
    }

    /**
     * Cleans only the side or sides of the bridge that live in the unloading level.
     */
    private static void cleanupUnloadingBridgeSide( ServerLevel unloading, BridgeRecord record )
    {
        if ( record.destinationDimension().equals( unloading.dimension() ) )
        {
            scheduleFluidDecay( unloading, record.destinationPos(), record.fluid() );
            removeOwnedProxy( unloading, record.destinationBarrierPos(), record );
            removeOwnedBarrier( unloading, record.destinationBarrierPos(), record );
        }

        if ( record.entryDimension().equals( unloading.dimension() ) )
        {
            removeOwnedProxy( unloading, record.entryPos(), record );
            removeOwnedBarrier( unloading, record.entryPos(), record );
        }
    }

    /**
     * Iterates over a copy, because unindexBridge removes keys from the indexed set. Keys whose
     * record is already gone only lose their portal index entry.
     */
    private static void removeBridgesForPortal( ServerLevel sourceLevel, UUID portalUuid )
    {
        PortalKey portalKey = new PortalKey( sourceLevel.dimension(), portalUuid );
        Set<BridgeKey> indexed = BRIDGES_BY_PORTAL.get( portalKey );
        if ( indexed == null || indexed.isEmpty() )
        {
            return;
        }

        List<BridgeRecord> releases = new ArrayList<>( indexed.size() );
        for ( BridgeKey key : new ArrayList<>( indexed ) )
        {
            BridgeRecord record = ACTIVE_BRIDGES.remove( key );
            if ( record == null )
            {
                removePortalIndex( portalKey, key );
                continue;
            }

            unindexBridge( key, record );
            releases.add( record );
        }

        for ( BridgeRecord record : releases )
        {
            releaseBridge( sourceLevel.getServer(), record, null );
        }

        if ( ACTIVE_BRIDGES.isEmpty() )
        {
            nextBridgeWakeTick = Long.MAX_VALUE;
        }
    }

    /**
     * A proxy claimed by another active bridge is kept. Otherwise it is removed only while the
     * cell is loaded and still holds a proxy.
     */
    private static void removeOwnedProxy( ServerLevel level, BlockPos pos, BridgeRecord owner )
    {
        if ( proxyStillUsed( level.dimension(), pos, owner ) )
        {
            return;
        }

        if ( level.isLoaded( pos ) && level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_PROXY.get() ) )
        {
            level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
        }
    }

    /**
     * Nothing is removed here. The cell and its same-type neighbours get fluid ticks so vanilla
     * fluid logic re-evaluates them now that the bridge no longer feeds them.
     */
    private static void scheduleFluidDecay( ServerLevel level, BlockPos pos, FluidState fluid )
    {
        if ( !level.isLoaded( pos ) )
        {
            return;
        }

        FluidState existing = level.getFluidState( pos );
        if ( sameFluidFamily( existing, fluid ) )
        {
            level.scheduleTick( pos, existing.getType(), existing.getType().getTickDelay( level ) );
            for ( Direction direction : Direction.values() )
            {
                BlockPos neighbor = pos.relative( direction );
                FluidState neighborFluid = level.getFluidState( neighbor );
                if ( sameFluidFamily( neighborFluid, fluid ) )
                {
                    level.scheduleTick( neighbor, neighborFluid.getType(), neighborFluid.getType().getTickDelay( level ) );
                }
            }
        }
    }

    /**
     * For each bridge sourced at this cell: it is dropped when its destination level is missing,
     * the source fluid is gone or of another type, or the amount is 1 or less, which would give
     * output 0. Otherwise it is rescheduled with output equal to the strongest driving amount
     * minus 1. Example: water at 8, tick delay 5, game time 200 gives output 7, due at 205.
     */
    private static void wakeBridgesForSource( ServerLevel sourceLevel, BlockPos sourcePos )
    {
        if ( BRIDGES_BY_SOURCE.isEmpty() )
        {
            return;
        }

        Set<BridgeKey> indexed = indexedKeys( BRIDGES_BY_SOURCE, sourceLevel.dimension(), sourcePos );
        if ( indexed.isEmpty() )
        {
            return;
        }

        long gameTime = sourceLevel.getGameTime();
        List<BridgeKey> keys = new ArrayList<>( indexed );
        List<BridgeRelease> releases = new ArrayList<>();
        for ( BridgeKey key : keys )
        {
            BridgeRecord record = ACTIVE_BRIDGES.get( key );
            if ( record == null )
            {
                continue;
            }

            ServerLevel destination = sourceLevel.getServer().getLevel( record.destinationDimension() );
            FluidState sourceFluid = sourceLevel.getFluidState( record.sourcePos() );
            if ( destination == null || sourceFluid.isEmpty() || !sameFluidFamily( sourceFluid, record.fluid() )
                    || sourceFluid.getAmount() <= 1 )
            {
                unindexBridge( key, record );
                ACTIVE_BRIDGES.remove( key );
                // Without a destination level, only the record is dropped and no blocks are
                // cleaned.
                if ( destination != null )
                {
                    releases.add( new BridgeRelease( destination, record ) );
                }
                continue;
            }

            FluidState drivingFluid = strongestDrivingFluid( sourceLevel, record.sourcePos(), sourceFluid );
            int outputAmount = drivingFluid.getAmount() - 1;
            long emitAt = gameTime + Math.max( 1, drivingFluid.getType().getTickDelay( sourceLevel ) );
            // The emitted flag is carried over, so a rescheduled bridge keeps feeding the solver's
            // virtual fluid in the meantime.
            ACTIVE_BRIDGES.put( key, record.withFluidAmountAndNextTick( drivingFluid, outputAmount, emitAt, record.emitted() ) );
            nextBridgeWakeTick = Math.min( nextBridgeWakeTick, emitAt );
        }

        for ( BridgeRelease release : releases )
        {
            releaseBridge( release.destination(), release.record() );
        }

        if ( ACTIVE_BRIDGES.isEmpty() )
        {
            nextBridgeWakeTick = Long.MAX_VALUE;
        }
    }

    /**
     * Unloaded cells postpone the bridge by 20 ticks without changing it. A vanished or changed
     * source fluid, a forbidden destination, an empty exit fluid, or a refused placement all end
     * the bridge by returning null. Example: a driving amount of 1 gives output 0, an empty exit
     * state, and the bridge ends.
     */
    private static BridgeRecord refreshBridge( ServerLevel source, ServerLevel destination, BridgeRecord record, long gameTime )
    {
        if ( !source.isLoaded( record.sourcePos() )
                || !source.isLoaded( record.entryPos() )
                || !destination.isLoaded( record.destinationBarrierPos() )
                || !destination.isLoaded( record.destinationPos() ) )
        {
            return record.withNextEmitTick( gameTime + 20L );
        }

        FluidState sourceFluid = source.getFluidState( record.sourcePos() );
        if ( sourceFluid.isEmpty() || !sameFluidFamily( sourceFluid, record.fluid() ) )
        {
            return null;
        }

        FluidState drivingFluid = strongestDrivingFluid( source, record.sourcePos(), sourceFluid );
        if ( !canFluidExistInDestination( drivingFluid, destination ) )
        {
            return null;
        }

        int outputAmount = drivingFluid.getAmount() - 1;
        FluidState exitFluid = flowingState( drivingFluid, outputAmount );
        if ( exitFluid.isEmpty()
                || !canAcceptBridgeFlow( destination, record.destinationPos(), exitFluid )
                || !placeBridgeFlow( destination, record.destinationPos(), exitFluid ) )
        {
            return null;
        }

        UUID reversePortalUuid = findReversePortalUuid( source, record.sourcePortalUuid() );
        placeVisualProxy( source, record.entryPos(), drivingFluid, source.dimension(), record.sourcePos(),
                record.sourceVisibleFace(), record.sourceVisibleFace().getOpposite(), reversePortalUuid );
        placeVisualProxy( destination, record.destinationBarrierPos(), drivingFluid, source.dimension(), record.sourcePos(),
                record.destinationVisibleFace(), record.destinationVisibleFace(), record.sourcePortalUuid() );
        // Seams are synced with the record already marked as emitted, so clients show them from
        // the current tick.
        syncBridgeSeams( source.getServer(),
                record.withFluidAmountAndNextTick( drivingFluid, outputAmount, Long.MAX_VALUE, true ), null );
        // The record is marked as emitted and put to sleep at Long.MAX_VALUE until the next source
        // wake.
        return record.withFluidAmountAndNextTick( drivingFluid, outputAmount, Long.MAX_VALUE, true );
    }

    /**
     * Sends two seam packets: one for the entry cell, facing the source side and rendered through
     * the reverse portal, and one for the destination barrier cell, rendered through the source
     * portal. Callers pass null for the general case and a specific player on login.
     */
    private static void syncBridgeSeams( net.minecraft.server.MinecraftServer server, BridgeRecord record, ServerPlayer player )
    {
        ServerLevel source = server.getLevel( record.entryDimension() );
        ServerLevel destination = server.getLevel( record.destinationDimension() );
        if ( source == null || destination == null )
        {
            return;
        }

        UUID reversePortalUuid = findReversePortalUuid( source, record.sourcePortalUuid() );
        // Before the first emit, each seam becomes visible at the later of now and the scheduled
        // emit tick. After that, it is visible from now.
        long sourceVisibleAfter = record.emitted()
                ? source.getGameTime()
                : Math.max( source.getGameTime(), record.nextEmitTick() );
        long destinationVisibleAfter = record.emitted()
                ? destination.getGameTime()
                : Math.max( destination.getGameTime(), record.nextEmitTick() );
        FullImmersionNetwork.sendPortalFluidSeam( player, false, record.sourceDimension(), record.sourcePos(),
                record.entryDimension(), record.entryPos(), false,
                record.entryDimension(), record.entryPos(),
                record.fluid().getType(), record.outputAmount(), record.sourceVisibleFace(), record.sourceVisibleFace().getOpposite(),
                reversePortalUuid, sourceVisibleAfter );
        FullImmersionNetwork.sendPortalFluidSeam( player, false, record.sourceDimension(), record.sourcePos(),
                record.entryDimension(), record.entryPos(), true,
                record.destinationDimension(), record.destinationBarrierPos(),
                record.fluid().getType(), record.outputAmount(), record.destinationVisibleFace(), record.destinationVisibleFace(),
                record.sourcePortalUuid(), destinationVisibleAfter );
    }

    /**
     * Sends removal packets for the same two seams, with no portal and a zero visibility tick.
     */
    private static void removeBridgeSeams( net.minecraft.server.MinecraftServer server, BridgeRecord record )
    {
        FullImmersionNetwork.sendPortalFluidSeam( null, true, record.sourceDimension(), record.sourcePos(),
                record.entryDimension(), record.entryPos(), false,
                record.entryDimension(), record.entryPos(),
                record.fluid().getType(), record.outputAmount(), record.sourceVisibleFace(), record.sourceVisibleFace().getOpposite(),
                null, 0L );
        FullImmersionNetwork.sendPortalFluidSeam( null, true, record.sourceDimension(), record.sourcePos(),
                record.entryDimension(), record.entryPos(), true,
                record.destinationDimension(), record.destinationBarrierPos(),
                record.fluid().getType(), record.outputAmount(), record.destinationVisibleFace(), record.destinationVisibleFace(),
                null, 0L );
    }

    /**
     * Resolves the portal as an entity first and otherwise among the level's global portals.
     * Returns null when the portal is not found or has no reverse portal.
     */
    private static UUID findReversePortalUuid( ServerLevel source, UUID sourcePortalUuid )
    {
        net.minecraft.world.entity.Entity entity = source.getEntity( sourcePortalUuid );
        Portal sourcePortal = entity instanceof Portal portal
                ? portal
                : GlobalPortalStorage.getGlobalPortals( source ).stream()
                        .filter( candidate -> candidate.getUUID().equals( sourcePortalUuid ) )
                        .findFirst()
                        .orElse( null );
        if ( sourcePortal == null )
        {
            return null;
        }

        Portal reverse = qouteall.imm_ptl.core.portal.PortalManipulation.findReversePortal( sourcePortal );
        return reverse == null ? null : reverse.getUUID();
    }

    /**
     * An unloaded cell, or a barrier another active bridge still claims, is left in place.
     */
    private static void removeOwnedBarrier( ServerLevel level, BlockPos pos, BridgeRecord owner )
    {
        if ( !level.isLoaded( pos ) || barrierStillUsed( level.dimension(), pos, owner ) )
        {
            return;
        }

        if ( level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() ) )
        {
            level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
        }
    }

    /**
     * Any active bridge other than owner that claims this cell keeps the barrier. With owner null,
     * every claiming bridge counts.
     */
    private static boolean barrierStillUsed( ResourceKey<Level> dimension, BlockPos pos, BridgeRecord owner )
    {
        for ( BridgeKey key : indexedKeys( BRIDGE_CELL_OWNERS, dimension, pos ) )
        {
            BridgeRecord record = ACTIVE_BRIDGES.get( key );
            if ( record != null && record != owner )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same ownership rule as barrierStillUsed, applied to proxy blocks through the shared
     * cell-owner index.
     */
    private static boolean proxyStillUsed( ResourceKey<Level> dimension, BlockPos pos, BridgeRecord owner )
    {
        for ( BridgeKey key : indexedKeys( BRIDGE_CELL_OWNERS, dimension, pos ) )
        {
            BridgeRecord record = ACTIVE_BRIDGES.get( key );
            if ( record != null && record != owner )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Before collecting cells, unowned barriers within 1.25 blocks and unowned proxies within 2
     * blocks are cleared and nearby fluids are woken. Cells come from the bounding box inflated by
     * 0.55. Example: a portal plane at x = 5 spanning y 64..67 and z 10..12 gives a 3 x 6 x 5 box
     * of 90 cells. The whole registration is skipped above 4096 cells, which leaves any earlier
     * registration unchanged.
     */
    private static void registerPortalApertureCells( ServerLevel level, Portal portal )
    {
        if ( !isPortalReady( portal ) )
        {
            return;
        }

        removeLegacyBarrierCellsNearPortal( level, portal );
        wakeFluidsNearPortal( level, portal );

        Set<BlockPos> cells = new LinkedHashSet<>();
        AABB box = portal.getBoundingBox().inflate( 0.55D );
        int minX = (int) Math.floor( box.minX );
        int minY = (int) Math.floor( box.minY );
        int minZ = (int) Math.floor( box.minZ );
        int maxX = (int) Math.ceil( box.maxX );
        int maxY = (int) Math.ceil( box.maxY );
        int maxZ = (int) Math.ceil( box.maxZ );
        long cellCount = (long) ( maxX - minX + 1 ) * ( maxY - minY + 1 ) * ( maxZ - minZ + 1 );
        if ( cellCount > MAX_APERTURE_CELLS_PER_PORTAL )
        {
            return;
        }

        for ( BlockPos pos : BlockPos.betweenClosed( minX, minY, minZ, maxX, maxY, maxZ ) )
        {
            Vec3 center = Vec3.atCenterOf( pos );
            // Keeps cells whose centre lies within 0.58 blocks of the plane. For a plane at x =
            // 5.0, cells x = 4 (centre 4.5) and x = 5 (centre 5.5) qualify, while x = 6 (centre
            // 6.5) does not.
            if ( Math.abs( portal.getDistanceToPlane( center ) ) > 0.58D )
            {
                continue;
            }

            Vec3 projected = projectToPortalPlane( portal, center );
            if ( projected == null
                    || !PortalGeometryCompat.isPointInPortalProjection( portal, projected, 0.25D ) )
            {
                continue;
            }

            cells.add( pos.immutable() );
            // Barrier blocks left on an aperture cell are cleared so fluid logic sees the aperture
            // itself.
            if ( level.isLoaded( pos ) && level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() ) )
            {
                level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
            }
        }

        replacePortalApertureCells( new PortalKey( level.dimension(), portal.getUUID() ), cells );
    }

    /**
     * A ready portal is registered at once and any queued entry is dropped. Otherwise it is
     * queued, and queueing again replaces the entry and restarts the 100-tick expiry.
     */
    private static void queuePortalRegistration( ServerLevel level, Portal portal )
    {
        PortalKey key = new PortalKey( level.dimension(), portal.getUUID() );
        if ( isPortalReady( portal ) )
        {
            registerPortalApertureCells( level, portal );
            PENDING_PORTAL_REGISTRATIONS.remove( key );
            return;
        }

        PENDING_PORTAL_REGISTRATIONS.put( key,
                new PendingPortalRegistration( portal, level.getGameTime() + PORTAL_REGISTRATION_GRACE_TICKS ) );
    }

    /**
     * Entries are dropped when their level is gone, the portal was removed, or the grace period
     * has passed. Ready portals are registered and dequeued. Anything else waits for a later tick.
     */
    private static void runPendingPortalRegistrations( MinecraftServer server )
    {
        if ( PENDING_PORTAL_REGISTRATIONS.isEmpty() )
        {
            return;
        }

        Iterator<Map.Entry<PortalKey, PendingPortalRegistration>> iterator =
                PENDING_PORTAL_REGISTRATIONS.entrySet().iterator();
        while ( iterator.hasNext() )
        {
            Map.Entry<PortalKey, PendingPortalRegistration> entry = iterator.next();
            ServerLevel level = server.getLevel( entry.getKey().dimension() );
            PendingPortalRegistration pending = entry.getValue();
            if ( level == null || pending.portal().isRemoved() || level.getGameTime() > pending.expiresAt() )
            {
                iterator.remove();
            }
            else if ( isPortalReady( pending.portal() ) )
            {
                registerPortalApertureCells( level, pending.portal() );
                iterator.remove();
            }
        }
    }

    /**
     * Registers only portals with no recorded cells. A portal refused for exceeding the cell limit
     * has no entry, so it is queued again on each crossing.
     */
    private static void ensurePortalApertureRegistered( ServerLevel level, Portal portal )
    {
        PortalKey key = new PortalKey( level.dimension(), portal.getUUID() );
        if ( APERTURES_BY_PORTAL.containsKey( key ) )
        {
            return;
        }

        queuePortalRegistration( level, portal );
    }

    /**
     * A portal registers only when present, not removed, valid, visible, teleportable and given a
     * destination dimension.
     */
    private static boolean isPortalReady( Portal portal )
    {
        return portal != null
                && !portal.isRemoved()
                && portal.isPortalValid()
                && portal.isVisible()
                && portal.getTeleportable()
                && portal.getDestDim() != null;
    }

    /**
     * An identical cell set is a no-op, so the counts are not inflated. Otherwise the old cells
     * are decremented and the new ones incremented. Example: two portals sharing a cell give count
     * 2; unregistering one leaves 1, and the cell stays an aperture.
     */
    private static void replacePortalApertureCells( PortalKey portal, Set<BlockPos> cells )
    {
        Set<BlockPos> previous = APERTURES_BY_PORTAL.get( portal );
        if ( previous != null && previous.equals( cells ) )
        {
            return;
        }

        if ( previous != null )
        {
            decrementApertureCells( portal.dimension(), previous );
        }

        Set<BlockPos> remembered = Set.copyOf( cells );
        APERTURES_BY_PORTAL.put( portal, remembered );
        for ( BlockPos pos : remembered )
        {
            PORTAL_APERTURES.merge( new ApertureKey( portal.dimension(), pos ), 1, Integer::sum );
        }
    }

    /**
     * A count of 1 or less removes the cell entirely. Cells without an entry are skipped.
     */
    private static void decrementApertureCells( ResourceKey<Level> dimension, Set<BlockPos> cells )
    {
        for ( BlockPos pos : cells )
        {
            ApertureKey key = new ApertureKey( dimension, pos );
            Integer count = PORTAL_APERTURES.get( key );
            if ( count == null )
            {
                continue;
            }

            if ( count <= 1 )
            {
                PORTAL_APERTURES.remove( key );
            }
            else
            {
                PORTAL_APERTURES.put( key, count - 1 );
            }
        }
    }

    /**
     * Every fluid within 2 blocks of the portal gets a tick so it re-evaluates against the new
     * aperture. Proxies that no active bridge claims are removed.
     */
    private static void wakeFluidsNearPortal( ServerLevel level, Portal portal )
    {
        AABB box = portal.getBoundingBox().inflate( 2.0D );
        for ( BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor( box.minX ), (int) Math.floor( box.minY ), (int) Math.floor( box.minZ ),
                (int) Math.ceil( box.maxX ), (int) Math.ceil( box.maxY ), (int) Math.ceil( box.maxZ ) ) )
        {
            if ( !level.isLoaded( pos ) )
            {
                continue;
            }

            FluidState fluid = level.getFluidState( pos );
            if ( !fluid.isEmpty() )
            {
                level.scheduleTick( pos, fluid.getType(), Math.max( 1, fluid.getType().getTickDelay( level ) ) );
            }
            if ( level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_PROXY.get() )
                    && !proxyStillUsed( level.dimension(), pos, null ) )
            {
                level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
            }
        }
    }

    /**
     * Removes barrier blocks within 1.25 blocks of the portal that no active bridge claims.
     */
    private static void removeLegacyBarrierCellsNearPortal( ServerLevel level, Portal portal )
    {
        AABB box = portal.getBoundingBox().inflate( 1.25D );
        for ( BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor( box.minX ), (int) Math.floor( box.minY ), (int) Math.floor( box.minZ ),
                (int) Math.ceil( box.maxX ), (int) Math.ceil( box.maxY ), (int) Math.ceil( box.maxZ ) ) )
        {
            if ( level.isLoaded( pos )
                    && level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() )
                    && !barrierStillUsed( level.dimension(), pos, null ) )
            {
                level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
            }
        }
    }

    /**
     * Returns the removed cells, or an empty set when the portal had none, so the caller can queue
     * barrier cleanup for them.
     */
    private static Set<BlockPos> unregisterPortalApertureCells( ServerLevel level, Portal portal )
    {
        PortalKey key = new PortalKey( level.dimension(), portal.getUUID() );
        Set<BlockPos> cells = APERTURES_BY_PORTAL.remove( key );
        if ( cells == null )
        {
            return Collections.emptySet();
        }

        decrementApertureCells( level.dimension(), cells );
        return cells;
    }

    /**
     * Removes barriers on the given cells, skipping unloaded cells, non-barrier blocks and
     * barriers another bridge still claims.
     */
    private static void removeBarrierCellsForPortal( ServerLevel level, Set<BlockPos> cells )
    {
        for ( BlockPos pos : cells )
        {
            if ( !level.isLoaded( pos ) || !level.getBlockState( pos ).is( FullImmersionContent.PORTAL_FLUID_BARRIER.get() )
                    || barrierStillUsed( level.dimension(), pos, null ) )
            {
                continue;
            }

            level.setBlock( pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL );
        }
    }

    /**
     * Stores a copy of the cells, due one game tick later. An empty set queues nothing.
     */
    private static void queueBarrierCleanup( ServerLevel level, Set<BlockPos> cells )
    {
        if ( cells.isEmpty() )
        {
            return;
        }

        PENDING_BARRIER_CLEANUPS.add( new PendingBarrierCleanup( level.getServer(), level.dimension(),
                Set.copyOf( cells ), level.getGameTime() + 1L ) );
    }

    /**
     * Entries not yet due are kept. A due entry is removed whether or not its level was available;
     * unloading dimensions are removed without editing blocks.
     */
    private static void runPendingBarrierCleanups( long gameTime )
    {
        if ( PENDING_BARRIER_CLEANUPS.isEmpty() )
        {
            return;
        }

        Iterator<PendingBarrierCleanup> iterator = PENDING_BARRIER_CLEANUPS.iterator();
        while ( iterator.hasNext() )
        {
            PendingBarrierCleanup cleanup = iterator.next();
            if ( cleanup.runAtTick() > gameTime )
            {
                continue;
            }

            ServerLevel level = cleanup.server().getLevel( cleanup.dimension() );
            if ( level != null && !UNLOADING_LEVELS.contains( cleanup.dimension() ) )
            {
                removeBarrierCellsForPortal( level, cleanup.cells() );
            }
            iterator.remove();
        }
    }

    /**
     * Looks for a valid, visible, teleportable portal whose bounding box meets the cell's box
     * inflated by 2 blocks.
     */
    private static boolean hasNearbyPortal( ServerLevel level, BlockPos pos )
    {
        AABB area = new AABB( pos ).inflate( 2.0D );
        for ( Portal portal : collectPortals( level, area ) )
        {
            // collectPortals adds every global portal, so the area is checked here.
            if ( portal.isPortalValid() && portal.isVisible() && portal.getTeleportable()
                    && portal.getBoundingBox().intersects( area ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the highest amount among the fallback, the fluid at fromPos and its six neighbours,
     * counting only the fallback's fluid type. Example: fallback flowing 6 with a source 8 above
     * gives 8, so the bridge outputs 7.
     */
    private static FluidState strongestDrivingFluid( ServerLevel level, BlockPos fromPos, FluidState fallback )
    {
        FluidState strongest = fallback;
        FluidState direct = level.getFluidState( fromPos );
        if ( sameFluidFamily( direct, fallback ) && direct.getAmount() > strongest.getAmount() )
        {
            strongest = direct;
        }

        for ( Direction direction : Direction.values() )
        {
            FluidState nearby = level.getFluidState( fromPos.relative( direction ) );
            if ( sameFluidFamily( nearby, fallback ) && nearby.getAmount() > strongest.getAmount() )
            {
                strongest = nearby;
            }
        }
        return strongest;
    }

    /**
     * An amount of 0 or less yields an empty state, and other amounts are clamped to 1..7.
     * FlowingFluid types give a non-falling flowing state. Other fluids use their legacy block
     * with LEVEL = 8 - amount, so amount 7 becomes level 1.
     */
    private static FluidState flowingState( FluidState source, int amount )
    {
        if ( amount <= 0 )
        {
            return Fluids.EMPTY.defaultFluidState();
        }
        amount = Math.max( 1, Math.min( 7, amount ) );

        Fluid fluid = source.getType();
        if ( fluid instanceof FlowingFluid flowingFluid )
        {
            return flowingFluid.getFlowing( amount, false );
        }

        BlockState block = fluid.defaultFluidState().createLegacyBlock();
        if ( block.hasProperty( LiquidBlock.LEVEL ) )
        {
            block = block.setValue( LiquidBlock.LEVEL, 8 - amount );
        }
        return block.getFluidState();
    }

    private static boolean isActiveBridgePlacement( Level level, BlockPos pos )
    {
        BridgePlacement active = ACTIVE_BRIDGE_PLACEMENT.get();
        return active != null && active.dimension().equals( level.dimension() ) && active.pos().equals( pos );
    }

    /**
     * Returns the live index set, or an immutable empty set. Callers that change the index while
     * looping over it iterate a copy.
     */
    private static Set<BridgeKey> indexedKeys( Map<ApertureKey, Set<BridgeKey>> index, ResourceKey<Level> dimension, BlockPos pos )
    {
        Set<BridgeKey> keys = index.get( new ApertureKey( dimension, pos.immutable() ) );
        return keys == null ? Collections.emptySet() : keys;
    }

    /**
     * New (dimension, cell) entries get an insertion-ordered set.
     */
    private static void addIndex( Map<ApertureKey, Set<BridgeKey>> index, ResourceKey<Level> dimension, BlockPos pos, BridgeKey key )
    {
        index.computeIfAbsent( new ApertureKey( dimension, pos.immutable() ), ignored -> new LinkedHashSet<>() ).add( key );
    }

    /**
     * Empty sets are removed, so an isEmpty check on an index reflects whether any bridge remains
     * at the cell.
     */
    private static void removeIndex( Map<ApertureKey, Set<BridgeKey>> index, ResourceKey<Level> dimension, BlockPos pos, BridgeKey key )
    {
        ApertureKey aperture = new ApertureKey( dimension, pos.immutable() );
        Set<BridgeKey> keys = index.get( aperture );
        if ( keys == null )
        {
            return;
        }

        keys.remove( key );
        if ( keys.isEmpty() )
        {
            index.remove( aperture );
        }
    }

    private static void purgeIndexDimension( Map<ApertureKey, Set<BridgeKey>> index, ResourceKey<Level> dimension )
    {
        index.keySet().removeIf( key -> key.dimension().equals( dimension ) );
    }

    private static void addPortalIndex( PortalKey portal, BridgeKey bridge )
    {
        BRIDGES_BY_PORTAL.computeIfAbsent( portal, ignored -> new LinkedHashSet<>() ).add( bridge );
    }

    /**
     * Drops the portal's entry once its last bridge is removed, which keeps
     * isFluidTransmittingPortal accurate.
     */
    private static void removePortalIndex( PortalKey portal, BridgeKey bridge )
    {
        Set<BridgeKey> bridges = BRIDGES_BY_PORTAL.get( portal );
        if ( bridges == null )
        {
            return;
        }

        bridges.remove( bridge );
        if ( bridges.isEmpty() )
        {
            BRIDGES_BY_PORTAL.remove( portal );
        }
    }

    /**
     * unindexBridge must run with the same record positions that were indexed here, so callers
     * unindex the old record before storing one with new geometry.
     */
    private static void indexBridge( BridgeKey key, BridgeRecord record )
    {
        addIndex( BRIDGES_BY_SOURCE, record.sourceDimension(), record.sourcePos(), key );
        addIndex( BRIDGES_BY_DESTINATION, record.destinationDimension(), record.destinationPos(), key );
        addIndex( BRIDGE_EMITTERS, record.entryDimension(), record.entryPos(), key );
        addIndex( BRIDGE_EMITTERS, record.destinationDimension(), record.destinationPos(), key );
        addIndex( BRIDGE_CELL_OWNERS, record.entryDimension(), record.entryPos(), key );
        addIndex( BRIDGE_CELL_OWNERS, record.destinationDimension(), record.destinationBarrierPos(), key );
        addPortalIndex( new PortalKey( record.entryDimension(), record.sourcePortalUuid() ), key );
        indexFeedbackZone( key, record, true );
    }

    private static void unindexBridge( BridgeKey key, BridgeRecord record )
    {
        removeIndex( BRIDGES_BY_SOURCE, record.sourceDimension(), record.sourcePos(), key );
        removeIndex( BRIDGES_BY_DESTINATION, record.destinationDimension(), record.destinationPos(), key );
        removeIndex( BRIDGE_EMITTERS, record.entryDimension(), record.entryPos(), key );
        removeIndex( BRIDGE_EMITTERS, record.destinationDimension(), record.destinationPos(), key );
        removeIndex( BRIDGE_CELL_OWNERS, record.entryDimension(), record.entryPos(), key );
        removeIndex( BRIDGE_CELL_OWNERS, record.destinationDimension(), record.destinationBarrierPos(), key );
        removePortalIndex( new PortalKey( record.entryDimension(), record.sourcePortalUuid() ), key );
        indexFeedbackZone( key, record, false );
    }

    /**
     * Covers the octahedron of cells within Manhattan distance 4 of the outlet, 129 cells in all.
     * For each x and y the z range shrinks to ±(4 - |x| - |y|), and the inner loop doesn't run
     * when that is negative.
     */
    private static void indexFeedbackZone( BridgeKey key, BridgeRecord record, boolean add )
    {
        BlockPos center = record.destinationPos();
        for ( int x = -4; x <= 4; x++ )
        {
            for ( int y = -4; y <= 4; y++ )
            {
                int remaining = 4 - Math.abs( x ) - Math.abs( y );
                for ( int z = -remaining; z <= remaining; z++ )
                {
                    BlockPos pos = center.offset( x, y, z );
                    if ( add )
                    {
                        addIndex( BRIDGE_FEEDBACK_ZONES, record.destinationDimension(), pos, key );
                    }
                    else
                    {
                        removeIndex( BRIDGE_FEEDBACK_ZONES, record.destinationDimension(), pos, key );
                    }
                }
            }
        }
    }

    /**
     * Stores a bridge, classifying changes against the previous record as geometry (portal,
     * destination dimension, barrier or destination cell), fluid (type or output amount) or
     * visible faces. An unchanged bridge returns early. The emitted flag carries over. Position
     * indexes are rebuilt only for new bridges or geometry changes. After the put, bridges beyond
     * MAX_BRIDGES are evicted oldest first and released.
     */
    private static void rememberBridge( ServerLevel sourceLevel, BlockPos sourcePos, BlockPos entryPos,
            ServerLevel destination, BlockPos destinationBarrierPos, BlockPos destPos, UUID sourcePortalUuid, FluidState fluid,
            int outputAmount, Direction sourceVisibleFace, Direction destinationVisibleFace )
    {
        BridgeKey key = new BridgeKey( sourceLevel.dimension(), sourcePos.immutable(), sourceLevel.dimension(), entryPos.immutable() );
        BridgeRecord previous = ACTIVE_BRIDGES.get( key );
        // A new or changed bridge first emits one fluid tick delay from now, at least one tick.
        long firstEmitTick = sourceLevel.getGameTime() + Math.max( 1, fluid.getType().getTickDelay( sourceLevel ) );
        boolean geometryChanged = previous == null
                || !previous.sourcePortalUuid().equals( sourcePortalUuid )
                || !previous.destinationDimension().equals( destination.dimension() )
                || !previous.destinationBarrierPos().equals( destinationBarrierPos )
                || !previous.destinationPos().equals( destPos );
        boolean fluidChanged = previous == null
                || !sameFluidFamily( previous.fluid(), fluid )
                || previous.outputAmount() != outputAmount;
        boolean visibleFacesChanged = previous == null
                || previous.sourceVisibleFace() != sourceVisibleFace
                || previous.destinationVisibleFace() != destinationVisibleFace;
        if ( previous != null && !geometryChanged && !fluidChanged && !visibleFacesChanged )
        {
            // Unchanged bridge: keep the existing record and indexes.
            return;
        }
        // A change to the faces alone keeps the old due tick. Otherwise the earlier of the old and
        // new ticks is used, except that a sleeping bridge (Long.MAX_VALUE) is woken at the new
        // tick. Example: a sleeping bridge whose output changes from 6 to 7 at tick 300 with delay
        // 5 becomes due at 305.
        long nextEmitTick = previous == null
                ? firstEmitTick
                : ( !geometryChanged && !fluidChanged ? previous.nextEmitTick() : Math.min( previous.nextEmitTick(), firstEmitTick ) );
        if ( previous != null && previous.nextEmitTick() == Long.MAX_VALUE && ( geometryChanged || fluidChanged ) )
        {
            nextEmitTick = firstEmitTick;
        }

        BridgeRecord remembered = new BridgeRecord( sourcePortalUuid, sourceLevel.dimension(), sourcePos.immutable(),
                sourceLevel.dimension(), entryPos.immutable(), destination.dimension(),
                destinationBarrierPos.immutable(), destPos.immutable(), fluid, outputAmount, nextEmitTick,
                previous != null && previous.emitted(), sourceVisibleFace, destinationVisibleFace );

        boolean needsReindex = previous == null || geometryChanged;
        if ( previous != null && needsReindex )
        {
            unindexBridge( key, previous );
        }
        ACTIVE_BRIDGES.put( key, remembered );
        if ( needsReindex )
        {
            indexBridge( key, remembered );
        }
        nextBridgeWakeTick = Math.min( nextBridgeWakeTick, remembered.nextEmitTick() );

        List<BridgeRecord> evicted = new ArrayList<>();
        while ( ACTIVE_BRIDGES.size() > MAX_BRIDGES )
        {
            Iterator<Map.Entry<BridgeKey, BridgeRecord>> iterator = ACTIVE_BRIDGES.entrySet().iterator();
            if ( !iterator.hasNext() )
            {
                break;
            }
            Map.Entry<BridgeKey, BridgeRecord> removed = iterator.next();
            unindexBridge( removed.getKey(), removed.getValue() );
            evicted.add( removed.getValue() );
            iterator.remove();
        }

        // Evicted bridges are released after the loop, once the map iterator is no longer in use.
        for ( BridgeRecord record : evicted )
        {
            releaseBridge( sourceLevel.getServer(), record, null );
        }
    }

    /**
     * True when fromPos lies in the zone of a bridge that carries the same fluid type, delivers
     * into this dimension and comes from the dimension this portal leads to.
     */
    private static boolean isBridgeFeedback( ServerLevel level, BlockPos fromPos, FluidState fluid, Portal portal )
    {
        for ( BridgeKey key : indexedKeys( BRIDGE_FEEDBACK_ZONES, level.dimension(), fromPos ) )
        {
            BridgeRecord record = ACTIVE_BRIDGES.get( key );
            if ( record == null
                    || !sameFluidFamily( record.fluid(), fluid )
                    || !portal.getDestDim().equals( record.sourceDimension() )
                    || !record.destinationDimension().equals( level.dimension() ) )
            {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Empty states never match, even each other. Source and flowing forms of one fluid match
     * through isSame.
     */
    public static boolean sameFluidFamily( FluidState a, FluidState b )
    {
        return !a.isEmpty() && !b.isEmpty() && a.getType().isSame( b.getType() );
    }

    public static boolean isPortalBlock( BlockState state )
    {
        return state.is( Blocks.NETHER_PORTAL ) || state.is( Blocks.END_PORTAL ) || state.is( Blocks.END_GATEWAY );
    }

    /**
     * Off-server getters never exclude. Otherwise a cell is excluded when its centre lies within
     * 0.85 blocks of a valid portal's plane and projects inside the portal with the 1.85 margin.
     */
    public static boolean isInsidePortalFluidExclusion( BlockGetter level, BlockPos pos )
    {
        if ( !( level instanceof ServerLevel serverLevel ) )
        {
            return false;
        }

        Vec3 center = Vec3.atCenterOf( pos );
        AABB searchArea = new AABB( pos ).inflate( 2.0D );
        for ( Portal portal : collectPortals( serverLevel, searchArea ) )
        {
            if ( !portal.isPortalValid() || !portal.isVisible() || !portal.getTeleportable() )
            {
                continue;
            }

            if ( Math.abs( portal.getDistanceToPlane( center ) ) > PORTAL_VOLUME_GRACE )
            {
                continue;
            }

            Vec3 projected = projectToPortalPlane( portal, center );
            if ( projected != null
                    && PortalGeometryCompat.isPointInPortalProjection( portal, projected,
                            PROJECTION_LENIENCE ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the nearest qualifying crossing. Portals are skipped when both endpoints lie on the
     * plane or the source is behind. A crossing needs opposite-side endpoints, or a target within
     * 0.85 of the plane and closer to it than the source. Example: distances 0.5 and -0.5 give
     * product -0.25, a crossing. Distances 1.5 and 0.5 give product 0.75, but qualify because the
     * target moved inside 0.85.
     */
    private static PortalFluidHit findPortalCrossedByFluid( ServerLevel level, Vec3 source, Vec3 target )
    {
        Portal bestPortal = null;
        Vec3 bestCrossingPoint = null;
        double bestDistance = Double.MAX_VALUE;

        AABB searchArea = new AABB( source, target ).inflate( 2.0D );
        for ( Portal portal : collectPortals( level, searchArea ) )
        {
            if ( !portal.isPortalValid() || !portal.isVisible() || !portal.getTeleportable() )
            {
                continue;
            }

            double sourceDistance = portal.getDistanceToPlane( source );
            double targetDistance = portal.getDistanceToPlane( target );

            if ( Math.abs( sourceDistance ) <= FRONT_SIDE_EPSILON
                    && Math.abs( targetDistance ) <= FRONT_SIDE_EPSILON )
            {
                continue;
            }

            if ( !portal.isInFrontOfPortal( source ) )
            {
                continue;
            }

            boolean crossesPlane = sourceDistance * targetDistance <= FRONT_SIDE_EPSILON;
            boolean targetEnteredPortalVolume = Math.abs( targetDistance ) <= PORTAL_VOLUME_GRACE
                    && Math.abs( targetDistance ) < Math.abs( sourceDistance );

            if ( !crossesPlane && !targetEnteredPortalVolume )
            {
                continue;
            }

            // Uses the portal's own ray trace and falls back to projecting the target onto the
            // plane when the trace misses. The point must still lie inside the portal with the
            // lenient margin.
            Vec3 crossingPoint = portal.rayTrace( source, target );
            if ( crossingPoint == null )
            {
                crossingPoint = projectToPortalPlane( portal, target );
            }
            if ( crossingPoint == null
                    || !PortalGeometryCompat.isPointInPortalProjection( portal, crossingPoint,
                            PROJECTION_LENIENCE ) )
            {
                continue;
            }

            double crossingDistance = source.distanceTo( crossingPoint );
            if ( crossingDistance < bestDistance )
            {
                bestDistance = crossingDistance;
                bestPortal = portal;
                bestCrossingPoint = crossingPoint;
            }
        }

        return bestPortal == null ? null : new PortalFluidHit( bestPortal, bestCrossingPoint );
    }

    /**
     * Combines entity portals near the area, with a further 1-block margin, with every global
     * portal in the level. The linked set removes duplicates.
     */
    private static Set<Portal> collectPortals( ServerLevel level, AABB area )
    {
        Set<Portal> portals = new LinkedHashSet<>();
        portals.addAll( level.getEntitiesOfClass( Portal.class, area.inflate( 1.0D ) ) );
        portals.addAll( GlobalPortalStorage.getGlobalPortals( level ) );
        return portals;
    }

    /**
     * Divides by the squared normal length, so a non-unit normal still yields a point on the
     * plane. A near-zero normal yields null.
     */
    private static Vec3 projectToPortalPlane( Portal portal, Vec3 point )
    {
        Vec3 normal = portal.getNormal();
        double normalLength = normal.lengthSqr();
        if ( normalLength < 0.00000001D )
        {
            return null;
        }

        return point.subtract( normal.scale( portal.getDistanceToPlane( point ) / normalLength ) );
    }

    /**
     * The portal a fluid move crosses and the point where the move meets it.
     */
    private record PortalFluidHit( Portal portal, Vec3 crossingPoint )
    {
    }

    /**
     * In every record built here, the entry dimension equals the source dimension.
     */
    private record BridgeKey( ResourceKey<Level> sourceDimension, BlockPos sourcePos,
            ResourceKey<Level> entryDimension, BlockPos entryPos )
    {
    }

    /**
     * Reused as the (dimension, cell) key for every position index and the pending wake set.
     */
    private record ApertureKey( ResourceKey<Level> dimension, BlockPos pos )
    {
    }

    /**
     * A portal waiting to become ready, and the game tick after which it is given up.
     */
    private record PendingPortalRegistration( Portal portal, long expiresAt )
    {
    }

    /**
     * Identifies a portal by its dimension and UUID.
     */
    private record PortalKey( ResourceKey<Level> dimension, UUID portalUuid )
    {
    }

    /**
     * The output amount is what the destination receives, one below the driving fluid. A
     * nextEmitTick of Long.MAX_VALUE marks a sleeping bridge. emitted becomes true after the first
     * successful refresh and gates the solver's virtual fluid.
     */
    private record BridgeRecord( UUID sourcePortalUuid, ResourceKey<Level> sourceDimension, BlockPos sourcePos,
            ResourceKey<Level> entryDimension, BlockPos entryPos, ResourceKey<Level> destinationDimension,
            BlockPos destinationBarrierPos, BlockPos destinationPos,
            FluidState fluid, int outputAmount, long nextEmitTick, boolean emitted,
            Direction sourceVisibleFace, Direction destinationVisibleFace )
    {
        /**
         * Copies every field except the fluid and output amount.
         */
        private BridgeRecord withFluidAndAmount( FluidState fluid, int outputAmount )
        {
            return new BridgeRecord( sourcePortalUuid, sourceDimension, sourcePos, entryDimension, entryPos,
                    destinationDimension, destinationBarrierPos, destinationPos, fluid, outputAmount,
                    nextEmitTick, emitted, sourceVisibleFace, destinationVisibleFace );
        }

        /**
         * Used to postpone a bridge whose cells are unloaded while keeping everything else.
         */
        private BridgeRecord withNextEmitTick( long nextEmitTick )
        {
            return new BridgeRecord( sourcePortalUuid, sourceDimension, sourcePos, entryDimension, entryPos,
                    destinationDimension, destinationBarrierPos, destinationPos, fluid, outputAmount,
                    nextEmitTick, emitted, sourceVisibleFace, destinationVisibleFace );
        }

        /**
         * Used when a bridge is refreshed or woken, replacing its fluid, output, due tick and
         * emitted flag together.
         */
        private BridgeRecord withFluidAmountAndNextTick( FluidState fluid, int outputAmount, long nextEmitTick,
                boolean emitted )
        {
            return new BridgeRecord( sourcePortalUuid, sourceDimension, sourcePos, entryDimension, entryPos,
                    destinationDimension, destinationBarrierPos, destinationPos, fluid, outputAmount,
                    nextEmitTick, emitted, sourceVisibleFace, destinationVisibleFace );
        }
    }

    /**
     * The dimension and cell of the fluid write currently in progress on this thread.
     */
    private record BridgePlacement( ResourceKey<Level> dimension, BlockPos pos )
    {
    }

    /**
     * Keeps the server so the level can be looked up when the cleanup runs, possibly after the
     * level is gone.
     */
    private record PendingBarrierCleanup( net.minecraft.server.MinecraftServer server,
            ResourceKey<Level> dimension, Set<BlockPos> cells, long runAtTick )
    {
    }

    /**
     * Pairs a removed bridge with its destination level for release after the map iteration ends.
     */
    private record BridgeRelease( ServerLevel destination, BridgeRecord record )
    {
    }
}
