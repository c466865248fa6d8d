// Plain stand-in for Minecraft 1.21.1's Camera, written from this mod's calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    // At the entity's eye, turned as it looks (the view's -z along its look, its +y up).
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        setPosition(entity.getEyePosition());
        rotation.rotationYXZ((float) Math.PI - entity.getYRot() * ((float) Math.PI / 180F), -entity.getXRot() * ((float) Math.PI / 180F), 0.0F);
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
