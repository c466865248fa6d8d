// Plain stand-in for Minecraft 1.21.1's Level, written from this mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

// Blocks and block entities live in the chunks of the chunk source; a chunk is loaded once
// something is placed in it (or a caller loads it), and unloaded chunks read as air.
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final ChunkSource chunkSource;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = new DimensionType(dimension == NETHER);
        this.chunkSource = createChunkSource();
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id));
    }

    protected ChunkSource createChunkSource() { return new ChunkSource(this); }

    public ChunkSource getChunkSource() { return chunkSource; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public boolean isClientSide() { return isClientSide; }
    public long getGameTime() { return gameTime; }
    /**
     * Always empty here, unlike the game, where the level exposes the server's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    private LevelChunk chunkAt(BlockPos pos, boolean load) {
        return chunkSource.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, load);
    }

    public boolean isLoaded(BlockPos pos) { return chunkAt(pos, false) != null; }

    @Override public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos, false);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos, false);
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    // Flags: 1 notifies neighbours, 2 sends the change to clients. Heights -64 to 319 hold blocks.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Fixed limits here for every dimension, unlike the game, which takes the build height
        // from the dimension type (the nether, for one, starts at 0).
        if (pos.getY() < -64 || pos.getY() >= 320) return false;
        pos = pos.immutable();
        LevelChunk chunk = chunkAt(pos, true);
        BlockState old = chunk.getBlockState(pos);
        if (old.equals(state)) return false;
        chunk.setBlockState(pos, state);
        if (old.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        } else if (getBlockEntity(pos) != null) {
            getBlockEntity(pos).setBlockState(state);
        }
        state.onPlace(this, pos, old, false);
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & 1) != 0) blockUpdated(pos, old.getBlock());
        onBlockStateChange(pos, old, state);
        return true;
    }

    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), isMoving ? 67 : 3);
    }

    public void blockUpdated(BlockPos pos, Block block) {
        if (NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos), EnumSet.allOf(Direction.class), false)).isCanceled()) return;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    /**
     * Does nothing here; the game's server level sends the change to players watching the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = chunkAt(blockEntity.getBlockPos(), true).getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos, false);
        BlockEntity removed = chunk == null ? null : chunk.getBlockEntities().remove(pos);
        if (removed != null) removed.setRemoved();
    }

    // Walks the voxels along the segment and returns the nearest block shape or picked fluid hit.
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), delta = to.subtract(from);
        Direction missSide = Direction.getNearest(-delta.x, -delta.y, -delta.z);
        if (delta.lengthSqr() < 1.0E-14) return BlockHitResult.miss(to, missSide, BlockPos.containing(to));
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(delta.x), sy = (int) Math.signum(delta.y), sz = (int) Math.signum(delta.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / delta.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / delta.y, tdz = sz == 0 ? Double.MAX_VALUE : sz / delta.z;
        double tx = tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x), ty = tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y), tz = tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        while (true) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) return BlockHitResult.miss(to, missSide, BlockPos.containing(to));
            if (tx < ty && tx < tz) { x += sx; tx += tdx; } else if (ty < tz) { y += sy; ty += tdy; } else { z += sz; tz += tdz; }
        }
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult hit = shape.isEmpty() ? null : clipBox(shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()), pos, from, to, null);
        FluidState fluid = state.getFluidState();
        if (!context.canPick(fluid)) return hit;
        return clipBox(new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + fluid.getHeight(this, pos), pos.getZ() + 1), pos, from, to, hit);
    }

    private static BlockHitResult clipBox(AABB box, BlockPos pos, Vec3 from, Vec3 to, BlockHitResult other) {
        BlockHitResult hit = box.contains(from) ? new BlockHitResult(from, Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z), pos, true)
                : box.clip(from, to).map(p -> hitOn(box, p, pos)).orElse(null);
        if (hit == null) return other;
        return other == null || from.distanceToSqr(hit.getLocation()) <= from.distanceToSqr(other.getLocation()) ? hit : other;
    }

    private static BlockHitResult hitOn(AABB box, Vec3 p, BlockPos pos) {
        double[] gaps = {p.y - box.minY, box.maxY - p.y, p.z - box.minZ, box.maxZ - p.z, p.x - box.minX, box.maxX - p.x};
        int side = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[side])) side = i;
        return new BlockHitResult(p, Direction.values()[side], pos, false);
    }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        chunkAt(entity.blockPosition(), true);
        entities.put(entity.getId(), entity);
        return true;
    }

    // Removed entities leave here, each announced by a leave event.
    public Iterable<Entity> getAllEntities() {
        // Leave events fire here only when something next lists the entities, not at the moment an
        // entity is removed as in the game.
        for (Entity entity : List.copyOf(entities.values())) if (entity.isRemoved()) leave(entity);
        return List.copyOf(entities.values());
    }

    protected void leave(Entity entity) {
        if (entities.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, box, type::isInstance)) if (filter.test(type.cast(entity))) found.add(type.cast(entity));
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, entity -> true); }

    public List<? extends Player> players() {
        List<Player> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof Player player) found.add(player);
        return found;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    // Free of block collision shapes.
    public boolean noCollision(AABB box) {
        // Each block's shape counts as its whole bounding box, and entities are never checked,
        // unlike the game, which tests the exact shape parts and hard-collidable entities.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty() && shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) return false;
        }
        return true;
    }

    /**
     * The collision context is ignored here.
     */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos);
        return shape.isEmpty() || getEntities(null, shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()), e -> !e.isSpectator()).isEmpty();
    }

    /**
     * Only the world coordinate limit is checked, unlike the game's server level, which applies
     * spawn protection and the world border.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(except, x, y, z, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSeededSound(except, entity, Holder.direct(sound), source, volume, pitch, random.nextLong());
    }

    public abstract void playSeededSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed);

    public abstract void playSeededSound(Player except, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed);

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * Does nothing here; in the game this plays the event's sound or particles for nearby players.
     */
    public void levelEvent(Player except, int type, BlockPos pos, int data) {}

    /**
     * The fire flag is ignored and any interaction but NONE breaks blocks, unlike the game, which
     * sets fires and consults game rules for mob and block blasts.
     */
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        explosion.explode();
        explosion.finalizeExplosion();
        return explosion;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
