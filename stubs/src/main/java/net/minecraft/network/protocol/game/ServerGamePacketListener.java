// Plain stand-in for Minecraft 1.21.1's ServerGamePacketListener, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handlePlayerCommand(ServerboundPlayerCommandPacket packet);

    void handlePlayerInput(ServerboundPlayerInputPacket packet);
}
