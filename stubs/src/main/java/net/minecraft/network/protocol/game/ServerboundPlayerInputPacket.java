// Plain stand-in for Minecraft 1.21.1's ServerboundPlayerInputPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Only holds the values; unlike the game's packet, it has no stream codec to encode or decode
 * them.
 */
public class ServerboundPlayerInputPacket implements Packet<ServerGamePacketListener> {
    private final float xxa, zza;
    private final boolean jumping, shiftKeyDown;

    public ServerboundPlayerInputPacket(float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        this.xxa = xxa; this.zza = zza; this.jumping = jumping; this.shiftKeyDown = shiftKeyDown;
    }

    public float getXxa() { return xxa; }
    public float getZza() { return zza; }
    public boolean isJumping() { return jumping; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }

    @Override public void handle(ServerGamePacketListener handler) { handler.handlePlayerInput(this); }
}
