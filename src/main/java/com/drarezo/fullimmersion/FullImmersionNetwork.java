/*
 * Defines the mod's custom network payloads for portal interactions and wires each one to a
 * handler. The client asks the server to attack, or to continue or stop breaking a block, and the
 * server sends particles, sounds, level events, block-break progress and fluid-seam updates to
 * chosen players. The public request and send methods build a private record, and that record's
 * StreamCodec turns it into bytes. On arrival, the registered handler queues the work onto the
 * game thread and passes the fields on to a service or client handler. The send methods depend on
 * the payloads registered in register.
 */
package com.drarezo.fullimmersion;

import com.drarezo.fullimmersion.client.ClientPortalFluidSeams;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class FullImmersionNetwork {
    /**
     * Version string handed to the registrar, which NeoForge compares between client and server; a
     * change to any codec's byte layout below needs a new value here, or peers built from
     * different layouts would misread each other's bytes.
     */
    private static final String PROTOCOL = "9";

    private FullImmersionNetwork() {}

    /**
     * Registers two serverbound payloads (attack, block_break) and five clientbound ones, pairing
     * each record's TYPE id and STREAM_CODEC with the handler that consumes it; a payload record
     * with no line here cannot be sent or received.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        registrar.playToServer(PortalAttackRequest.TYPE, PortalAttackRequest.STREAM_CODEC,
                FullImmersionNetwork::handlePortalAttack);
        registrar.playToClient(PortalParticleMessage.TYPE, PortalParticleMessage.STREAM_CODEC,
                FullImmersionNetwork::handlePortalParticles);
        registrar.playToServer(PortalBlockBreakRequest.TYPE, PortalBlockBreakRequest.STREAM_CODEC,
                FullImmersionNetwork::handlePortalBlockBreak);
        registrar.playToClient(PortalSoundMessage.TYPE, PortalSoundMessage.STREAM_CODEC,
                FullImmersionNetwork::handlePortalSound);
        registrar.playToClient(PortalLevelEventMessage.TYPE, PortalLevelEventMessage.STREAM_CODEC,
                FullImmersionNetwork::handlePortalLevelEvent);
        registrar.playToClient(PortalBlockProgressMessage.TYPE, PortalBlockProgressMessage.STREAM_CODEC,
                FullImmersionNetwork::handlePortalBlockProgress);
        registrar.playToClient(PortalFluidSeamMessage.TYPE, PortalFluidSeamMessage.STREAM_CODEC,
                FullImmersionNetwork::handlePortalFluidSeam);
    }

    /**
     * Client-side entry point: the server hands this strength to
     * PortalCombatService.tryPlayerAttack for the sending player.
     */
    public static void requestPortalAttack(float attackStrength) {
        PacketDistributor.sendToServer(new PortalAttackRequest(attackStrength));
    }

    /**
     * Sends continuing=true, which the server routes to
     * PortalBlockInteractionService.continueDestroy with this hand.
     */
    public static void requestPortalBlockBreak(InteractionHand hand) {
        PacketDistributor.sendToServer(new PortalBlockBreakRequest(hand, true));
    }

    /**
     * Sends continuing=false; the server then calls stopDestroy, which takes only the player, so
     * the hand here just fills the packet.
     */
    public static void stopPortalBlockBreak(InteractionHand hand) {
        PacketDistributor.sendToServer(new PortalBlockBreakRequest(hand, false));
    }

    /**
     * Tags a vanilla particle packet with the dimension it belongs to, so the receiving client's
     * handler knows which level the particles are for; only the given player receives it.
     */
    public static void sendPortalParticles(ServerPlayer player, ResourceKey<Level> particleDimension,
            ClientboundLevelParticlesPacket particles) {
        PacketDistributor.sendToPlayer(player, new PortalParticleMessage(particleDimension, particles));
    }

    public static void sendPortalSound(ServerPlayer player, ResourceLocation sound, SoundSource source, double x, double y,
            double z, float volume, float pitch) {
        PacketDistributor.sendToPlayer(player, new PortalSoundMessage(sound, source, x, y, z, volume, pitch));
    }

    public static void sendPortalLevelEvent(ServerPlayer player, ResourceKey<Level> dimension, int eventId, BlockPos pos, int data) {
        // immutable() snapshots the position, because the record can be encoded after this call
        // returns and a mutable position the caller keeps changing would otherwise alter what is
        // sent.
        PacketDistributor.sendToPlayer(player, new PortalLevelEventMessage(dimension, eventId, pos.immutable(), data));
    }

    public static void sendPortalBlockProgress(ServerPlayer player, ResourceKey<Level> dimension, int breakerId, BlockPos pos,
            int stage) {
        PacketDistributor.sendToPlayer(player,
                new PortalBlockProgressMessage(dimension, breakerId, pos.immutable(), stage));
    }

    public static void sendPortalFluidSeam(ServerPlayer player, boolean remove, ResourceKey<Level> sourceDimension,
            BlockPos sourcePos, ResourceKey<Level> entryDimension, BlockPos entryPos, boolean destinationEndpoint,
            ResourceKey<Level> renderDimension, BlockPos renderPos, Fluid fluid, int visualAmount, Direction visibleSide,
            Direction flowDirection, UUID renderThroughPortal, long visibleAfter) {
        // The fluid travels as its registry id rather than as the Fluid object, and all three
        // positions are snapshotted with immutable() for the same reason as in
        // sendPortalLevelEvent.
        var message = new PortalFluidSeamMessage(remove, sourceDimension, sourcePos.immutable(), entryDimension,
                entryPos.immutable(), destinationEndpoint, renderDimension, renderPos.immutable(),
                BuiltInRegistries.FLUID.getKey(fluid), visualAmount, visibleSide, flowDirection, renderThroughPortal,
                visibleAfter);
        // A null player means broadcast: every connected player receives the same seam update;
        // otherwise only the given player does.
        if (player == null) {
            PacketDistributor.sendToAllPlayers(message);
        } else {
            PacketDistributor.sendToPlayer(player, message);
        }
    }

    private static void handlePortalAttack(PortalAttackRequest packet, IPayloadContext context) {
        // enqueueWork runs the lambda on the game thread, where player and world state may be
        // touched.
        context.enqueueWork(() -> {
            // The request is acted on only when the sender is a ServerPlayer; otherwise it is
            // dropped without any reply.
            if (context.player() instanceof ServerPlayer player) {
                PortalCombatService.tryPlayerAttack(player, packet.attackStrength());
            }
        });
    }

    private static void handlePortalBlockBreak(PortalBlockBreakRequest packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // continuing chooses between advancing the break with the named hand and
                // cancelling it.
                if (packet.continuing()) {
                    PortalBlockInteractionService.continueDestroy(player, packet.hand());
                } else {
                    PortalBlockInteractionService.stopDestroy(player);
                }
            }
        });
    }

    private static void handlePortalParticles(PortalParticleMessage message, IPayloadContext context) {
        // Each clientbound handler from here down only unpacks its record on the game thread and
        // delegates to its client handler; none of them filters or checks the values.
        context.enqueueWork(() -> PortalParticleClientHandler.handle(message.dimension(), message.particles()));
    }

    private static void handlePortalSound(PortalSoundMessage message, IPayloadContext context) {
        context.enqueueWork(() -> PortalSoundClientHandler.handle(message.sound(), message.source(), message.x(),
                message.y(), message.z(), message.volume(), message.pitch()));
    }

    private static void handlePortalLevelEvent(PortalLevelEventMessage message, IPayloadContext context) {
        context.enqueueWork(() -> PortalLevelEventClientHandler.handle(message.dimension(), message.eventId(), message.pos(),
                message.data()));
    }

    private static void handlePortalBlockProgress(PortalBlockProgressMessage message, IPayloadContext context) {
        context.enqueueWork(() -> PortalBlockProgressClientHandler.handle(message.dimension(), message.breakerId(),
                message.pos(), message.stage()));
    }

    private static void handlePortalFluidSeam(PortalFluidSeamMessage message, IPayloadContext context) {
        context.enqueueWork(() -> ClientPortalFluidSeams.handle(message.remove(), message.sourceDimension(),
                message.sourcePos(), message.entryDimension(), message.entryPos(), message.destinationEndpoint(),
                message.renderDimension(), message.renderPos(), message.fluidId(), message.visualAmount(),
                message.visibleSide(), message.flowDirection(), message.renderThroughPortal(), message.visibleAfter()));
    }

    /**
     * Builds the payload id in the immersive_portals_full_immersion namespace; for example,
     * type("attack") gives immersive_portals_full_immersion:attack. Each path must be unique among
     * these records, since the registrar keys handlers by this id.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("immersive_portals_full_immersion", path));
    }

    /**
     * Serverbound; the body is a single four-byte float.
     */
    private record PortalAttackRequest(float attackStrength) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalAttackRequest> TYPE = FullImmersionNetwork.type("attack");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalAttackRequest> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> buffer.writeFloat(packet.attackStrength()),
                buffer -> new PortalAttackRequest(buffer.readFloat()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A dimension travels as its bare resource location, and reading rebuilds the key in the
     * dimension registry, so readDimension and writeDimension must stay paired at the same place
     * in every codec below.
     */
    private static ResourceKey<Level> readDimension(RegistryFriendlyByteBuf buffer) {
        return ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
    }

    private static void writeDimension(RegistryFriendlyByteBuf buffer, ResourceKey<Level> dimension) {
        buffer.writeResourceLocation(dimension.location());
    }

    /**
     * Clientbound; the body is the dimension followed by the vanilla particle packet written with
     * that packet's own codec, so that part of the layout follows vanilla.
     */
    private record PortalParticleMessage(ResourceKey<Level> dimension, ClientboundLevelParticlesPacket particles)
            implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalParticleMessage> TYPE = FullImmersionNetwork.type("particles");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalParticleMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    writeDimension(buffer, packet.dimension());
                    ClientboundLevelParticlesPacket.STREAM_CODEC.encode(buffer, packet.particles());
                },
                buffer -> new PortalParticleMessage(readDimension(buffer),
                        ClientboundLevelParticlesPacket.STREAM_CODEC.decode(buffer)));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Serverbound; the continuing flag lets one payload type carry both the continue request and
     * the stop request.
     */
    private record PortalBlockBreakRequest(InteractionHand hand, boolean continuing) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalBlockBreakRequest> TYPE =
                FullImmersionNetwork.type("block_break");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalBlockBreakRequest> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeEnum(packet.hand());
                    buffer.writeBoolean(packet.continuing());
                },
                buffer -> new PortalBlockBreakRequest(buffer.readEnum(InteractionHand.class), buffer.readBoolean()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Clientbound sound at absolute coordinates; the sound is sent by id and the source category
     * as its enum ordinal.
     */
    private record PortalSoundMessage(ResourceLocation sound, SoundSource source, double x, double y, double z,
                                      float volume, float pitch) implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalSoundMessage> TYPE =
                FullImmersionNetwork.type("sound");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalSoundMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeResourceLocation(packet.sound());
                    buffer.writeEnum(packet.source());
                    buffer.writeDouble(packet.x());
                    buffer.writeDouble(packet.y());
                    buffer.writeDouble(packet.z());
                    buffer.writeFloat(packet.volume());
                    buffer.writeFloat(packet.pitch());
                },
                buffer -> new PortalSoundMessage(buffer.readResourceLocation(), buffer.readEnum(SoundSource.class),
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(),
                        buffer.readFloat()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * eventId and data are var-ints, so small non-negative values take one byte while negative
     * ones take five.
     */
    private record PortalLevelEventMessage(ResourceKey<Level> dimension, int eventId, BlockPos pos, int data)
            implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalLevelEventMessage> TYPE =
                FullImmersionNetwork.type("level_event");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalLevelEventMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    writeDimension(buffer, packet.dimension());
                    buffer.writeVarInt(packet.eventId());
                    buffer.writeBlockPos(packet.pos());
                    buffer.writeVarInt(packet.data());
                },
                buffer -> new PortalLevelEventMessage(readDimension(buffer), buffer.readVarInt(), buffer.readBlockPos(),
                        buffer.readVarInt()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private record PortalBlockProgressMessage(ResourceKey<Level> dimension, int breakerId, BlockPos pos, int stage)
            implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalBlockProgressMessage> TYPE =
                FullImmersionNetwork.type("block_progress");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalBlockProgressMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    writeDimension(buffer, packet.dimension());
                    buffer.writeVarInt(packet.breakerId());
                    buffer.writeBlockPos(packet.pos());
                    // stage is written as one byte and read back signed, so only -128..127 survive
                    // the trip: -1 goes out as 0xFF and returns as -1, but 200 would return as
                    // -56.
                    buffer.writeByte(packet.stage());
                },
                buffer -> new PortalBlockProgressMessage(readDimension(buffer), buffer.readVarInt(), buffer.readBlockPos(),
                        buffer.readByte()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * fluidId and renderThroughPortal are the only fields this codec lets be null; on the wire,
     * each is preceded by a boolean presence flag.
     */
    private record PortalFluidSeamMessage(boolean remove, ResourceKey<Level> sourceDimension, BlockPos sourcePos,
                                          ResourceKey<Level> entryDimension, BlockPos entryPos,
                                          boolean destinationEndpoint,
                                          ResourceKey<Level> renderDimension, BlockPos renderPos,
                                          ResourceLocation fluidId, int visualAmount, Direction visibleSide,
                                          Direction flowDirection, UUID renderThroughPortal, long visibleAfter)
            implements CustomPacketPayload {
        private static final CustomPacketPayload.Type<PortalFluidSeamMessage> TYPE =
                FullImmersionNetwork.type("fluid_seam");
        private static final StreamCodec<RegistryFriendlyByteBuf, PortalFluidSeamMessage> STREAM_CODEC = StreamCodec.of(
                (buffer, packet) -> {
                    buffer.writeBoolean(packet.remove());
                    writeDimension(buffer, packet.sourceDimension());
                    buffer.writeBlockPos(packet.sourcePos());
                    writeDimension(buffer, packet.entryDimension());
                    buffer.writeBlockPos(packet.entryPos());
                    buffer.writeBoolean(packet.destinationEndpoint());
                    writeDimension(buffer, packet.renderDimension());
                    buffer.writeBlockPos(packet.renderPos());
                    // The presence flag comes first, so the reader's ternary yields null without
                    // touching the buffer when the flag is false.
                    buffer.writeBoolean(packet.fluidId() != null);
                    if (packet.fluidId() != null) {
                        buffer.writeResourceLocation(packet.fluidId());
                    }
                    // visualAmount is sent as one byte and read back unsigned, so 0..255
                    // round-trip, while 300 would arrive as 44 and -1 as 255.
                    buffer.writeByte(packet.visualAmount());
                    buffer.writeEnum(packet.visibleSide());
                    buffer.writeEnum(packet.flowDirection());
                    buffer.writeBoolean(packet.renderThroughPortal() != null);
                    if (packet.renderThroughPortal() != null) {
                        buffer.writeUUID(packet.renderThroughPortal());
                    }
                    buffer.writeLong(packet.visibleAfter());
                },
                buffer -> new PortalFluidSeamMessage(buffer.readBoolean(), readDimension(buffer), buffer.readBlockPos(),
                        readDimension(buffer), buffer.readBlockPos(), buffer.readBoolean(), readDimension(buffer),
                        buffer.readBlockPos(), buffer.readBoolean() ? buffer.readResourceLocation() : null,
                        buffer.readUnsignedByte(), buffer.readEnum(Direction.class), buffer.readEnum(Direction.class),
                        buffer.readBoolean() ? buffer.readUUID() : null, buffer.readLong()));

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
