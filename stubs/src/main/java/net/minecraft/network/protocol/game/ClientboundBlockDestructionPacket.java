// Plain stand-in for Minecraft 1.21.1's ClientboundBlockDestructionPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;

// The crack stage a breaker has made on a block; a stage outside 0..9 clears it.
public class ClientboundBlockDestructionPacket {
    private final int id, progress;
    private final BlockPos pos;

    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id; this.pos = pos; this.progress = progress;
    }

    public int getId() { return id; }
    public BlockPos getPos() { return pos; }
    public int getProgress() { return progress; }
}
