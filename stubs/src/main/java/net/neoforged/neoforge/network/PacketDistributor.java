// Plain stand-in for NeoForge's PacketDistributor, written from this mod's calls.
package net.neoforged.neoforge.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    public enum Target { SERVER, PLAYER, ALL_PLAYERS }

    public record Packet(Target target, ServerPlayer player, CustomPacketPayload payload) {}

    public static final Queue<Packet> SENT = new ConcurrentLinkedQueue<>();
    /**
     * Unlike NeoForge, nothing is transmitted: sends go to sender, which by default only queues
     * them in SENT.
     */
    public static Consumer<Packet> sender = SENT::add;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        sender.accept(new Packet(Target.SERVER, null, payload));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        sender.accept(new Packet(Target.PLAYER, player, payload));
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        sender.accept(new Packet(Target.ALL_PLAYERS, null, payload));
    }
}
