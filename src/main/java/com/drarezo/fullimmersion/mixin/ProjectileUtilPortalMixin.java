/*
 * Adjusts projectile hit detection around portals at the return of two vanilla hit queries. An
 * entity hit with a portal in front of it on the projectile's path is handed to the portal
 * projectile helper instead of being kept. A block hit on a surface the helper marks to ignore or
 * bypass is replaced by a fresh entity sweep, or by a miss when the sweep finds nothing.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalProjectileCompatibility;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProjectileUtil.class, remap = false)
public abstract class ProjectileUtilPortalMixin {
    @Inject(
            method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;F)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void fullImmersion$redirectEntityHitBeforePortal(
            Level level, Entity projectile, Vec3 start, Vec3 end, AABB searchBox,
            Predicate<Entity> canHit, float inflation,
            CallbackInfoReturnable<EntityHitResult> cir) {
        // Only non-null hits with a portal in front of them are changed, and the helper's result
        // replaces the hit.
        EntityHitResult hit = cir.getReturnValue();
        if (hit == null
                || !PortalProjectileCompatibility.hasPortalBeforeEntityHit(projectile, hit)) {
            return;
        }
        cir.setReturnValue(
                PortalProjectileCompatibility.redirectLocalPortalBeforeEntityHit(
                        projectile, hit, canHit));
    }

    @Inject(
            method = "getHitResultOnMoveVector(Lnet/minecraft/world/entity/Entity;Ljava/util/function/Predicate;)Lnet/minecraft/world/phys/HitResult;",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void fullImmersion$continueArrivalSweep(
            Entity projectile, Predicate<Entity> canHit,
            CallbackInfoReturnable<HitResult> cir) {
        Vec3 velocity = projectile.getDeltaMovement();
        if (cir.getReturnValue() instanceof EntityHitResult entityHit
                && PortalProjectileCompatibility.hasPortalBeforeEntityHit(
                projectile, entityHit)) {
            // A miss at the end of this tick's movement replaces the entity hit, so the caller
            // treats the move as unobstructed.
            PortalProjectileCompatibility.redirectLocalPortalBeforeEntityHit(
                    projectile, entityHit);
            Vec3 end = projectile.position().add(velocity);
            Direction direction = Direction.getNearest(
                    velocity.x, velocity.y, velocity.z);
            cir.setReturnValue(BlockHitResult.miss(
                    end, direction, BlockPos.containing(end)));
            return;
        }
        // Only block hits that the helper marks as an arrival surface to ignore or a source
        // surface to bypass go on to the sweep.
        if (!(cir.getReturnValue() instanceof BlockHitResult blockHit)
                || (!PortalProjectileCompatibility.shouldIgnoreArrivalSurface(projectile, blockHit)
                && !PortalProjectileCompatibility.shouldBypassSourceSurface(projectile, blockHit))) {
            return;
        }
        Vec3 start = projectile.position();
        Vec3 end = start.add(velocity);
        // The sweep reaches 1.5 blocks past the move unless the projectile is nearly still.
        // Example: velocity (0, 0, 2) sweeps to 3.5 blocks ahead.
        if (velocity.lengthSqr() > 1.0E-8D) {
            end = end.add(velocity.normalize().scale(1.5D));
        }
        // The search box covers the whole sweep and is widened by 1.25 on each side.
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(
                projectile.level(), projectile, start, end,
                projectile.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.25D),
                canHit);
        if (entityHit != null) {
            cir.setReturnValue(entityHit);
            return;
        }
        // If nothing is hit, a miss is reported at the sweep end, facing the axis nearest the
        // velocity, for example south for (0, 0, 2).
        Direction direction = Direction.getNearest(
                velocity.x, velocity.y, velocity.z);
        cir.setReturnValue(BlockHitResult.miss(
                end, direction, BlockPos.containing(end)));
    }
}
