// Plain stand-in for Minecraft 1.21.1's LookControl, written from this mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRotSpeed, xMaxRotAngle;
    private boolean looking;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x; wantedY = y; wantedZ = z; this.yMaxRotSpeed = yMaxRotSpeed; this.xMaxRotAngle = xMaxRotAngle; looking = true;
    }

    // Turns the head toward the wanted point, by at most the given angles per tick.
    public void tick() {
        if (!looking) return;
        looking = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.setYHeadRot(turn(mob.yHeadRot, yaw, yMaxRotSpeed));
        mob.setXRot(turn(mob.getXRot(), pitch, xMaxRotAngle));
    }

    private static float turn(float from, float to, float max) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + Math.max(-max, Math.min(max, diff));
    }
}
