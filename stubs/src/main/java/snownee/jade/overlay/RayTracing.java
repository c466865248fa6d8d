// Plain stand-in for Jade's RayTracing, written from this mod's calls.
package snownee.jade.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RayTracing {
    public static final RayTracing INSTANCE = new RayTracing();
    private HitResult target;

    public void fire() {
        LocalPlayer player = Minecraft.getInstance().player;
        target = player == null ? null : rayTrace(player,
                player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE),
                player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
    }

    public HitResult getTarget() {
        return target;
    }

    public HitResult rayTrace(Entity viewer, double blockDistance, double entityDistance) {
        Vec3 eye = viewer.getEyePosition();
        Vec3 view = viewer.getViewVector(1.0F);
        // Fluids are never hit in this stub, while Jade chooses whether to hit fluids from its
        // config.
        BlockHitResult block = viewer.level().clip(new ClipContext(eye, eye.add(view.scale(blockDistance)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, viewer));
        Vec3 end = eye.add(view.scale(entityDistance));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(viewer.level(), viewer, eye, end,
                viewer.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                e -> e.isPickable() && !e.isSpectator());
        return entity != null && (block.getType() == HitResult.Type.MISS
                || eye.distanceToSqr(entity.getLocation()) <= eye.distanceToSqr(block.getLocation())) ? entity : block;
    }
}
