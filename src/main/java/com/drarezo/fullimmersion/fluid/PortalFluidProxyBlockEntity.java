/*
 * Mirrors a fluid from a source position, possibly in another dimension, as a block entity that
 * records the fluid type, a clamped level, the source location, a wet side, a flow direction, an
 * optional portal UUID and a game time before which it stays inert. Callers use matches to skip
 * reconfiguring when nothing changed and configure to set everything at once. serverTick turns the
 * block into air once the proxy is empty or its loaded source no longer holds that fluid. Entity
 * contact is tested against a half-block volume on the wet side, gated by a shared per-entity
 * transit grace window and a dry-protection check. The same NBT written for saving is sent to
 * clients.
 */
package com.drarezo.fullimmersion.fluid;

import com.drarezo.fullimmersion.FullImmersionContent;
import com.drarezo.fullimmersion.PortalFluidExitGuard;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

/**
 * Unconfigured proxies have an empty fluid, a null source and render version 0, so they never
 * match and are removed on their next server tick.
 */
public final class PortalFluidProxyBlockEntity extends BlockEntity {
    private static final String TAG_FLUID = "Fluid";
    private static final String TAG_AMOUNT = "VisualAmount";
    private static final String TAG_SOURCE_DIM = "SourceDimension";
    private static final String TAG_SOURCE_X = "SourceX";
    private static final String TAG_SOURCE_Y = "SourceY";
    private static final String TAG_SOURCE_Z = "SourceZ";
    private static final String TAG_VISIBLE_SIDE = "VisibleSide";
    private static final String TAG_FLOW_DIRECTION = "FlowDirection";
    private static final String TAG_RENDER_VERSION = "RenderVersion";
    private static final String TAG_RENDER_THROUGH_PORTAL = "RenderThroughPortal";
    private static final String TAG_VISIBLE_AFTER = "VisibleAfter";
    // Proxies saved with another render version no longer match and get reconfigured.
    private static final int CURRENT_RENDER_VERSION = 4;

    /**
     * Only the fluid type matters here; the bucket volume just makes the stack non-empty.
     */
    private FluidStack fluid = FluidStack.EMPTY;
    /**
     * Kept in 1..7 by configure and loadAdditional, and used as the flowing-state level.
     */
    private int visualAmount = 1;
    private ResourceKey<Level> sourceDimension;
    private BlockPos sourcePos;
    private Direction visibleSide = Direction.NORTH;
    private Direction flowDirection = Direction.SOUTH;
    private UUID renderThroughPortal;
    /**
     * Stays 0 when built fresh or loaded without the tag, which never equals
     * CURRENT_RENDER_VERSION.
     */
    private int renderVersion;
    /**
     * Game time from which the proxy renders and wets entities; see isVisualReady.
     */
    private long visibleAfter;
    /**
     * Weak keys let entities that are no longer referenced drop out, and every compound
     * read-then-remove runs inside a synchronized block on the map.
     */
    private static final Map<Entity, Long> TRANSIT_SAFE_UNTIL = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Grace period in game ticks after disarmForPortalTransit, inclusive of the last tick.
     */
    private static final long TRANSIT_SAFE_TICKS = 5L;

    public PortalFluidProxyBlockEntity(BlockPos pos, BlockState state) {
        super(FullImmersionContent.PORTAL_FLUID_PROXY_ENTITY.get(), pos, state);
    }

    public void configure(FluidState source, ResourceKey<Level> sourceDimension, BlockPos sourcePos,
                          Direction visibleSide, Direction flowDirection, UUID renderThroughPortal,
                          long visibleAfter) {
        this.fluid = new FluidStack(source.getType(), FluidType.BUCKET_VOLUME);
        // Source amount 8 gives 7, amount 5 gives 4, amount 1 gives 0 and is raised to 1.
        this.visualAmount = Math.max(1, Math.min(7, source.getAmount() - 1));
        this.sourceDimension = sourceDimension;
        this.sourcePos = sourcePos.immutable();
        this.visibleSide = visibleSide == null ? Direction.NORTH : visibleSide;
        // With no flow direction given, fluid is taken to flow away from the wet side, e.g.
        // visible NORTH gives SOUTH.
        this.flowDirection = flowDirection == null ? this.visibleSide.getOpposite() : flowDirection;
        this.renderThroughPortal = renderThroughPortal;
        this.visibleAfter = visibleAfter;
        this.renderVersion = CURRENT_RENDER_VERSION;
        // Marks the block entity dirty so the new state is written on the next save.
        setChanged();
    }

    public boolean matches(FluidState source, ResourceKey<Level> sourceDimension, BlockPos sourcePos,
                           Direction visibleSide, Direction flowDirection, UUID renderThroughPortal) {
        // Applies the same normalisation as configure so raw arguments compare equal to the stored
        // values.
        int amount = Math.max(1, Math.min(7, source.getAmount() - 1));
        Direction side = visibleSide == null ? Direction.NORTH : visibleSide;
        Direction flow = flowDirection == null ? side.getOpposite() : flowDirection;
        // An empty proxy never matches, so it is always reconfigured rather than kept.
        return renderVersion == CURRENT_RENDER_VERSION
                && !fluid.isEmpty()
                && source.getType().isSame(fluid.getFluid())
                && visualAmount == amount
                && Objects.equals(this.sourceDimension, sourceDimension)
                && Objects.equals(this.sourcePos, sourcePos)
                && this.visibleSide == side
                && this.flowDirection == flow
                && Objects.equals(this.renderThroughPortal, renderThroughPortal);
    }

    public boolean sameFluid(FluidState state) {
        return !fluid.isEmpty() && state.getType().isSame(fluid.getFluid());
    }

    public boolean sameFluid(Fluid fluidType) {
        return !fluid.isEmpty() && fluidType.isSame(fluid.getFluid());
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        // An empty proxy, or one whose loaded source no longer holds the same fluid, replaces
        // itself with air. Block.UPDATE_ALL notifies neighbours and sends the change to clients.
        if (fluid.isEmpty() || !hasValidSource(level.getServer())) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Returns false only when a required field is missing or the loaded source block holds a
     * different or no fluid.
     */
    public boolean hasValidSource(MinecraftServer server) {
        if (fluid.isEmpty() || sourceDimension == null || sourcePos == null) return false;
        ServerLevel sourceLevel = server.getLevel(sourceDimension);
        // A missing or unloaded source level keeps the proxy alive, since its fluid cannot be
        // checked.
        if (sourceLevel == null || !sourceLevel.isLoaded(sourcePos)) return true;
        FluidState source = sourceLevel.getFluidState(sourcePos);
        return !source.isEmpty() && sameFluid(source);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel serverLevel) {
            // Queues a block tick one tick after load on the server only; clients skip this.
            serverLevel.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
        }
    }

    public int tickDelay(ServerLevel level) {
        // Empty proxies wait 5 ticks; otherwise the fluid's own delay for this level, at least 1.
        return fluid.isEmpty() ? 5 : Math.max(1, fluid.getFluid().getTickDelay(level));
    }

    public FluidStack getFluidStack() {
        return fluid;
    }

    public FluidState getVirtualFluidState() {
        if (fluid.isEmpty()) return Fluids.EMPTY.defaultFluidState();
        Fluid fluidType = fluid.getFluid();
        // Flowing fluids give a non-falling flowing state at visualAmount; any other fluid gives
        // its default state.
        return fluidType instanceof FlowingFluid flowing
                ? flowing.getFlowing(visualAmount, false)
                : fluidType.defaultFluidState();
    }

    public int getVisualAmount() {
        return visualAmount;
    }

    public float getSurfaceHeight(BlockGetter level) {
        // The neighbour on the wet side decides the height when it holds the same fluid.
        BlockPos neighborPos = worldPosition.relative(visibleSide);
        FluidState neighbor = level.getFluidState(neighborPos);
        if (sameFluid(neighbor)) {
            // Clamped to 0..1 so the volume never leaves this block vertically.
            return Math.max(0.0F, Math.min(1.0F, neighbor.getHeight(level, neighborPos)));
        }
        // Without the same fluid next door, fall back to the captured source amount.
        return Math.max(0.0F, Math.min(1.0F, visualAmount / 9.0F));
    }

    /**
     * Half-block volume on the visible side, topped at the surface height.
     * Vertical visible sides keep the full block footprint.
     */
    public AABB getVirtualFluidVolume(BlockGetter level) {
        // Example: at (10, 64, 20) with visible side NORTH and surface 0.5, the box spans x
        // 10..11, y 64..64.5, z 20..20.5.
        double minX = worldPosition.getX();
        double minY = worldPosition.getY();
        double minZ = worldPosition.getZ();
        double maxX = minX + 1.0D;
        double maxY = minY + getSurfaceHeight(level);
        double maxZ = minZ + 1.0D;
        switch (visibleSide) {
            case NORTH -> maxZ = minZ + 0.5D;
            case SOUTH -> minZ += 0.5D;
            case WEST -> maxX = minX + 0.5D;
            case EAST -> minX += 0.5D;
            case UP, DOWN -> { }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean intersectsVirtualFluid(BlockGetter level, AABB area) {
        return getVirtualFluidVolume(level).intersects(area);
    }

    public boolean bodyTouchesVirtualFluid(BlockGetter level, Entity entity) {
        return isVisualReady() && contactEnteredFromWetFace(entity)
                && getVirtualFluidVolume(level).intersects(entity.getBoundingBox().deflate(0.001D));
    }

    /**
     * Half-space test through the block centre; points exactly on the centre plane count as on the
     * visible side.
     */
    private boolean isPointOnVisibleSide(Vec3 point) {
        double centreX = worldPosition.getX() + 0.5D;
        double centreY = worldPosition.getY() + 0.5D;
        double centreZ = worldPosition.getZ() + 0.5D;
        return switch (visibleSide) {
            case NORTH -> point.z <= centreZ;
            case SOUTH -> point.z >= centreZ;
            case WEST -> point.x <= centreX;
            case EAST -> point.x >= centreX;
            case DOWN -> point.y <= centreY;
            case UP -> point.y >= centreY;
        };
    }

    public boolean containsVirtualFluid(BlockGetter level, Entity entity, Vec3 point) {
        return isVisualReady() && contactEnteredFromWetFace(entity)
                && getVirtualFluidVolume(level).contains(point);
    }

    private boolean contactEnteredFromWetFace(Entity entity) {
        // Entities in their transit window or under dry protection never touch the fluid, and
        // neither do proxies not yet in a level.
        if (level == null || isTransitSafe(entity) || PortalFluidExitGuard.isDryProtected(entity)) return false;
        Vec3 current = boundingBoxCenter(entity);
        // Subtracting the current motion estimates where the centre was one tick earlier.
        Vec3 previous = current.subtract(entity.getDeltaMovement());
        // Both points must be on the wet half, so an entity coming in from the dry half is not
        // wetted on that tick.
        return isPointOnVisibleSide(current) && isPointOnVisibleSide(previous);
    }

    public static void disarmForPortalTransit(Entity entity) {
        if (entity == null) return;
        synchronized (TRANSIT_SAFE_UNTIL) {
            // An entity with no level gets a window ending at tick 5 of game time.
            long now = entity.level() == null ? 0L : entity.level().getGameTime();
            TRANSIT_SAFE_UNTIL.put(entity, now + TRANSIT_SAFE_TICKS);
        }
    }

    private static boolean isTransitSafe(Entity entity) {
        synchronized (TRANSIT_SAFE_UNTIL) {
            Long until = TRANSIT_SAFE_UNTIL.get(entity);
            if (until == null || entity.level() == null) return false;
            // Entries that have expired are removed lazily here, on the first check after the
            // window ends.
            if (entity.level().getGameTime() <= until) return true;
            TRANSIT_SAFE_UNTIL.remove(entity);
            return false;
        }
    }

    private static Vec3 boundingBoxCenter(Entity entity) {
        AABB box = entity.getBoundingBox();
        return new Vec3((box.minX + box.maxX) * 0.5D,
                (box.minY + box.maxY) * 0.5D,
                (box.minZ + box.maxZ) * 0.5D);
    }

    public boolean isVisualReady() {
        // False while the block entity has no level, and before visibleAfter in game time.
        return level != null && level.getGameTime() >= visibleAfter;
    }

    public Direction getVisibleSide() {
        return visibleSide;
    }

    public Direction getFlowDirection() {
        return flowDirection;
    }

    public @Nullable UUID getRenderThroughPortal() {
        return renderThroughPortal;
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the tag from getUpdateTag, so clients receive every saved field.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state without id or position metadata.
        return saveWithoutMetadata(registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!fluid.isEmpty()) {
            ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(fluid.getFluid());
            // No fluid key is written for an empty proxy or an unregistered fluid, so loading
            // yields an empty stack.
            if (fluidId != null) tag.putString(TAG_FLUID, fluidId.toString());
        }
        tag.putInt(TAG_AMOUNT, visualAmount);
        if (sourceDimension != null) tag.putString(TAG_SOURCE_DIM, sourceDimension.location().toString());
        if (sourcePos != null) {
            tag.putInt(TAG_SOURCE_X, sourcePos.getX());
            tag.putInt(TAG_SOURCE_Y, sourcePos.getY());
            tag.putInt(TAG_SOURCE_Z, sourcePos.getZ());
        }
        tag.putString(TAG_VISIBLE_SIDE, visibleSide.getName());
        tag.putString(TAG_FLOW_DIRECTION, flowDirection.getName());
        tag.putInt(TAG_RENDER_VERSION, renderVersion);
        tag.putLong(TAG_VISIBLE_AFTER, visibleAfter);
        if (renderThroughPortal != null) tag.putUUID(TAG_RENDER_THROUGH_PORTAL, renderThroughPortal);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ResourceLocation fluidId = ResourceLocation.tryParse(tag.getString(TAG_FLUID));
        Fluid fluidType = fluidId == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(fluidId);
        // A null or EMPTY lookup leaves the stack empty, which serverTick then clears.
        this.fluid = fluidType == null || fluidType == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluidType, FluidType.BUCKET_VOLUME);
        // Clamped again so hand-edited or older tags stay within 1..7.
        this.visualAmount = Math.max(1, Math.min(7, tag.getInt(TAG_AMOUNT)));
        ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString(TAG_SOURCE_DIM));
        this.sourceDimension = dimensionId == null ? null : ResourceKey.create(Registries.DIMENSION, dimensionId);
        // If any coordinate is missing, sourcePos keeps its current value.
        if (tag.contains(TAG_SOURCE_X) && tag.contains(TAG_SOURCE_Y) && tag.contains(TAG_SOURCE_Z)) {
            this.sourcePos = new BlockPos(tag.getInt(TAG_SOURCE_X), tag.getInt(TAG_SOURCE_Y), tag.getInt(TAG_SOURCE_Z));
        }
        Direction loadedSide = Direction.byName(tag.getString(TAG_VISIBLE_SIDE));
        // Unknown or missing names fall back to NORTH, matching configure's default.
        this.visibleSide = loadedSide == null ? Direction.NORTH : loadedSide;
        Direction loadedFlow = Direction.byName(tag.getString(TAG_FLOW_DIRECTION));
        this.flowDirection = loadedFlow == null ? this.visibleSide.getOpposite() : loadedFlow;
        // A missing tag reads as 0, so matches fails and the proxy is reconfigured.
        this.renderVersion = tag.getInt(TAG_RENDER_VERSION);
        this.visibleAfter = tag.getLong(TAG_VISIBLE_AFTER);
        this.renderThroughPortal = tag.hasUUID(TAG_RENDER_THROUGH_PORTAL) ? tag.getUUID(TAG_RENDER_THROUGH_PORTAL) : null;
    }
}
