// Plain stand-in for Minecraft 1.21.1's MoveControl, written from this mod's calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ, speedModifier;
    private boolean moving;

    public MoveControl(Mob mob) { this.mob = mob; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; moving = true;
    }

    // Turns the mob toward the wanted position and walks for this tick only; it must be set again each tick.
    public void tick() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        if (!moving || dx * dx + dy * dy + dz * dz < 2.5E-7) {
            mob.zza = 0.0F;
            moving = false;
            return;
        }
        moving = false;
        mob.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
    }
}
