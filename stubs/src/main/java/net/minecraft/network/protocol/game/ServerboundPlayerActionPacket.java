// Plain stand-in for Minecraft 1.21.1's ServerboundPlayerActionPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public enum Action { START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK }
}
