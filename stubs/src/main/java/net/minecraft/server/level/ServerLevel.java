// Plain stand-in for Minecraft 1.21.1's ServerLevel, written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private BlockPos spawnPos = BlockPos.ZERO;
    private float spawnAngle;
    private int lastSpawnChunkRadius;
    private Map<Entity, List<Entity>> sentPassengers = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override protected ChunkSource createChunkSource() { return new ServerChunkCache(this); }

    @Override public ServerChunkCache getChunkSource() { return (ServerChunkCache) super.getChunkSource(); }

    public MinecraftServer getServer() { return server; }
    public GameRules getGameRules() { return server.getGameRules(); }
    public BlockPos getSharedSpawnPos() { return spawnPos; }
    public float getSharedSpawnAngle() { return spawnAngle; }

    // The spawn chunks keep a START ticket of the spawnChunkRadius game rule + 1 around the spawn, in place of the last one.
    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        BlockPos old = spawnPos;
        spawnPos = pos.immutable();
        spawnAngle = angle;
        if (lastSpawnChunkRadius > 1) getChunkSource().removeRegionTicket(TicketType.START, new ChunkPos(old), lastSpawnChunkRadius, Unit.INSTANCE);
        int radius = getGameRules().getInt(GameRules.RULE_SPAWN_CHUNK_RADIUS) + 1;
        if (radius > 1) getChunkSource().addRegionTicket(TicketType.START, new ChunkPos(pos), radius, Unit.INSTANCE);
        lastSpawnChunkRadius = radius;
    }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) found.add(player);
        return found;
    }

    // The same entity object moves on to another level, so it is taken out here without being removed.
    public void removeEntityForDimensionChange(Entity entity) { leave(entity); }

    public void scheduleTick(BlockPos pos, Block block, int delay) { schedule(pos, block, delay); }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { schedule(pos, fluid, delay); }

    // Where a changed block goes to the players' clients; the host's connection sets it.
    public static BiConsumer<ServerLevel, BlockPos> blockUpdateSender = (level, pos) -> {};

    // Points of interest are not kept here, and the level's own hook is not called.
    @Override public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {}

    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { blockUpdateSender.accept(this, pos.immutable()); }

    // One pending tick per position and block or fluid, as a repeated request changes nothing.
    private void schedule(BlockPos pos, Object target, int delay) {
        for (ScheduledTick tick : scheduledTicks) if (tick.target() == target && tick.pos().equals(pos)) return;
        scheduledTicks.add(new ScheduledTick(pos.immutable(), target, gameTime + Math.max(1, delay)));
    }

    // One game tick: due block and fluid ticks run in the order they were scheduled, then entities tick.
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = scheduledTicks.stream().filter(tick -> tick.due() <= gameTime).toList();
        scheduledTicks.removeAll(due);
        for (ScheduledTick tick : due) {
            if (tick.target() instanceof Block block) {
                BlockState state = getBlockState(tick.pos());
                if (state.is(block)) state.tick(this, tick.pos(), random);
            } else {
                FluidState fluid = getFluidState(tick.pos());
                if (fluid.getType() == tick.target()) fluid.tick(this, tick.pos());
            }
        }
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.checkDespawn();
            if (!entity.isRemoved() && !entity.isPassenger()) tickEntity(entity, false);
        }
        sendPassengerChanges();
    }

    // As the entity trackers do after the entities tick: a vehicle whose passengers changed is sent to this level's players.
    private void sendPassengerChanges() {
        Map<Entity, List<Entity>> now = new HashMap<>();
        for (Entity entity : getAllEntities()) {
            List<Entity> passengers = List.copyOf(entity.getPassengers());
            if (!passengers.equals(sentPassengers.getOrDefault(entity, List.of()))) {
                for (ServerPlayer player : players()) if (player.connection != null) player.connection.send(new ClientboundSetPassengersPacket(entity));
            }
            if (!passengers.isEmpty()) now.put(entity, passengers);
        }
        sentPassengers = now;
    }

    // A vehicle ticks, then each of its passengers rides along after it.
    private void tickEntity(Entity entity, boolean riding) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            if (riding) entity.rideTick(); else entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        for (Entity passenger : List.copyOf(entity.getPassengers())) if (!passenger.isRemoved() && passenger.getVehicle() == entity) tickEntity(passenger, true);
    }

    // The crack stage goes to every other player in this level within 32 blocks; the breaker shows its own.
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        ClientboundBlockDestructionPacket packet = new ClientboundBlockDestructionPacket(breakerId, pos.immutable(), progress);
        for (ServerPlayer player : players()) {
            if (player.getId() != breakerId && player.connection != null && player.position().distanceToSqr(Vec3.atCenterOf(pos)) < 32 * 32) player.connection.send(packet);
        }
    }

    // Sent to every player within 32 blocks; returns how many received it.
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particle, false, x, y, z, (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (player.connection != null && player.position().distanceToSqr(new Vec3(x, y, z)) < 32 * 32) { player.connection.send(packet); sent++; }
        }
        return sent;
    }

    // Sent to every player within 64 blocks but the one who caused it.
    @Override public void levelEvent(Player except, int type, BlockPos pos, int data) {
        ClientboundLevelEventPacket packet = new ClientboundLevelEventPacket(type, pos.immutable(), data, false);
        for (ServerPlayer player : players()) {
            if (player != except && player.connection != null && player.position().distanceToSqr(Vec3.atCenterOf(pos)) < 64 * 64) player.connection.send(packet);
        }
    }

    // The sound event first; then the sound goes to every player here within its range but the one who played it.
    @Override
    public void playSeededSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent event = EventHooks.onPlaySoundAtPosition(this, x, y, z, sound, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null) broadcastSound(except, new Vec3(x, y, z), event,
                new ClientboundSoundPacket(event.getSound(), event.getSource(), x, y, z, event.getNewVolume(), event.getNewPitch(), seed));
    }

    @Override
    public void playSeededSound(Player except, Entity entity, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        PlayLevelSoundEvent event = EventHooks.onPlaySoundAtEntity(entity, sound, source, volume, pitch);
        if (!event.isCanceled() && event.getSound() != null) broadcastSound(except, entity.position(), event,
                new ClientboundSoundEntityPacket(event.getSound(), event.getSource(), entity, event.getNewVolume(), event.getNewPitch(), seed));
    }

    private void broadcastSound(Player except, Vec3 at, PlayLevelSoundEvent event, Object packet) {
        double range = event.getSound().value().getRange(event.getNewVolume());
        for (ServerPlayer player : players()) {
            if (player != except && player.connection != null && player.position().distanceToSqr(at) < range * range) player.connection.send(packet);
        }
    }

    private record ScheduledTick(BlockPos pos, Object target, long due) {}
}
