/*
 * Pushes a mob clear of a portal plane after it crosses, and keeps it moving outward for a few AI
 * steps. begin nudges the mob until its rearmost box corner sits past the plane, stops its path,
 * points its move control outward and records the exit in a weak map that all calls share. Each
 * later finishAiStep call cancels the mob's own movement input and raises its outward speed. This
 * repeats until the mob is clear, dead, removed or out of steps.
 */
package com.drarezo.fullimmersion;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class LocalPortalMobTransit {
    private static final double RELEASE_CLEARANCE = 0.2D;
    private static final double MIN_EXIT_SPEED = 0.1D;
    /**
     * Number of finishAiStep calls that push the mob: states counting 5 down to 1 push, and a
     * state at 0 is dropped.
     */
    private static final int MAX_TICKS = 5;
    /**
     * Weak keys let a mob that nothing else still references fall out of the map without an
     * explicit remove.
     */
    private static final Map<Mob, ExitState> ACTIVE = new WeakHashMap<>();

    private LocalPortalMobTransit() {
    }

    public static void begin(Mob mob, Vec3 planeOrigin, Vec3 exitDirection) {
        // A near-zero direction gives no usable exit axis, so nothing is moved or recorded.
        if (exitDirection.lengthSqr() < 1.0E-8D) {
            return;
        }

        final Vec3 exit = exitDirection.normalize();
        final double clearance = trailingDistance(mob.getBoundingBox(), planeOrigin, exit);
        if (clearance < RELEASE_CLEARANCE) {
            // Moving along the unit exit vector changes the clearance by the same amount: a
            // clearance of 0.05 gives a move of 0.16, leaving the corner 0.21 past the plane.
            final double displacement = RELEASE_CLEARANCE - clearance + 0.01D;
            mob.setPos(mob.position().add(exit.scale(displacement)));
        }

        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(
                mob.getX() + exit.x * 2.0D,
                mob.getY() + exit.y * 2.0D,
                mob.getZ() + exit.z * 2.0D,
                1.0D
        );
        ACTIVE.put(mob, new ExitState(planeOrigin, exit, MAX_TICKS));
    }

    public static void finishAiStep(Mob mob) {
        final ExitState state = ACTIVE.get(mob);
        if (state == null) {
            return;
        }

        if (!mob.isAlive() || mob.isRemoved()
                || trailingDistance(mob.getBoundingBox(), state.planeOrigin(), state.exitDirection()) >= RELEASE_CLEARANCE
                || state.ticksRemaining() <= 0) {
            ACTIVE.remove(mob);
            return;
        }

        mob.xxa = 0.0F;
        mob.yya = 0.0F;
        mob.zza = 0.0F;
        mob.setSpeed(0.0F);

        final Vec3 velocity = mob.getDeltaMovement();
        final double outward = velocity.dot(state.exitDirection());
        // Example: an outward speed of 0.04 gains 0.06 along the exit, making it exactly 0.1,
        // while sideways motion is kept.
        if (outward < MIN_EXIT_SPEED) {
            mob.setDeltaMovement(velocity.add(state.exitDirection().scale(MIN_EXIT_SPEED - outward)));
        }

        // The record is immutable, so the decremented count is stored as a fresh entry.
        ACTIVE.put(mob, new ExitState(
                state.planeOrigin(),
                state.exitDirection(),
                state.ticksRemaining() - 1
        ));
    }

    /**
     * Signed distance of the box's rearmost corner past the plane. On each axis the side facing
     * away from the exit is taken, so the result is the smallest dot product over all eight
     * corners. Example: with exit +X and the plane at x 10, a box with minX 9.8 gives -0.2, still
     * behind the plane.
     */
    private static double trailingDistance(AABB box, Vec3 planeOrigin, Vec3 exit) {
        final Vec3 trailingCorner = new Vec3(
                exit.x >= 0.0D ? box.minX : box.maxX,
                exit.y >= 0.0D ? box.minY : box.maxY,
                exit.z >= 0.0D ? box.minZ : box.maxZ
        );
        return trailingCorner.subtract(planeOrigin).dot(exit);
    }

    private record ExitState(Vec3 planeOrigin, Vec3 exitDirection, int ticksRemaining) {
    }
}
