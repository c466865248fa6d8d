// Plain stand-in for Minecraft 1.21.1's ClientboundLevelEventPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

public class ClientboundLevelEventPacket {
    private final int type, data;
    private final BlockPos pos;
    private final boolean globalEvent;

    public ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) {
        // The position is kept as given; Minecraft's packet stores pos.immutable().
        this.type = type; this.pos = pos; this.data = data; this.globalEvent = globalEvent;
    }

    public int getType() { return type; }
    public BlockPos getPos() { return pos; }
    public int getData() { return data; }
    public boolean isGlobalEvent() { return globalEvent; }
}
