// Plain stand-in for Minecraft 1.21.1's ServerboundPlayerCommandPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final Action action;

    public ServerboundPlayerCommandPacket(Action action) { this.action = action; }

    public Action getAction() { return action; }

    @Override public void handle(ServerGamePacketListener handler) { handler.handlePlayerCommand(this); }

    /**
     * Minecraft's enum has further actions, such as STOP_SLEEPING, that this stub lacks.
     */
    public enum Action { PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, START_SPRINTING, STOP_SPRINTING }
}
