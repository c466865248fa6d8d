// Plain stand-in for Minecraft 1.21.1's ProjectileUtil, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    // The block hit along this tick's move, or an entity hit before it.
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement(), start = projectile.position(), end = start.add(motion);
        HitResult hit = projectile.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
        EntityHitResult entityHit = getEntityHitResult(projectile.level(), projectile, start, end,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB searchBox, Predicate<Entity> filter) {
        return getEntityHitResult(level, projectile, start, end, searchBox, filter, 0.3F);
    }

    // The nearest entity in the box whose inflated hitbox the segment enters; null when none does.
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB searchBox, Predicate<Entity> filter, float inflation) {
        double nearest = Double.MAX_VALUE;
        EntityHitResult result = null;
        for (Entity candidate : level.getEntities(projectile, searchBox, filter)) {
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(inflation).clip(start, end);
            if (clip.isPresent() && start.distanceToSqr(clip.get()) < nearest) {
                nearest = start.distanceToSqr(clip.get());
                result = new EntityHitResult(candidate, clip.get());
            }
        }
        return result;
    }
}
