// Plain stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl, written from this mod's calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private int awaitingTeleport;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
    }

    // Each handler first makes sure it runs on the server's thread, as the game's do.
    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        switch (packet.getAction()) {
            case PRESS_SHIFT_KEY -> player.setShiftKeyDown(true);
            case RELEASE_SHIFT_KEY -> player.setShiftKeyDown(false);
            case START_SPRINTING -> player.setSprinting(true);
            case STOP_SPRINTING -> player.setSprinting(false);
        }
    }

    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.serverLevel());
        player.xxa = packet.getXxa();
        player.zza = packet.getZza();
        player.setShiftKeyDown(packet.isShiftKeyDown());
    }

    // The player is put there on the server, and the client is told to put it there too.
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, Set.of(), ++awaitingTeleport));
    }
}
