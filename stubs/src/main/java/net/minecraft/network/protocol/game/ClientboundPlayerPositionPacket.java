// Plain stand-in for Minecraft 1.21.1's ClientboundPlayerPositionPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.world.entity.RelativeMovement;

// Where the server puts the client's player (the teleport's id is not confirmed here); a value listed as relative is added to the client's own.
public class ClientboundPlayerPositionPacket {
    private final double x, y, z;
    private final float yRot, xRot;
    private final Set<RelativeMovement> relativeArguments;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relativeArguments, int id) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot; this.relativeArguments = relativeArguments;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Set<RelativeMovement> getRelativeArguments() { return relativeArguments; }
}
