// Plain stand-in for Minecraft 1.21.1's ClientGamePacketListener, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);
}
