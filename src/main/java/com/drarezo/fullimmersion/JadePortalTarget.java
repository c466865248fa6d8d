/*
 * Static holder for one entity and its hit point, shared by every caller; set and clear always
 * replace both together, and matches tests an entity hit result against the stored entity.
 */
package com.drarezo.fullimmersion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class JadePortalTarget {
    private static Entity entity;
    private static Vec3 location;

    private JadePortalTarget() {
    }

    public static void clear() {
        entity = null;
        location = null;
    }

    public static void set(Entity target, Vec3 hitLocation) {
        entity = target;
        location = hitLocation;
    }

    /**
     * Compares by reference, so only the very same Entity object matches, and nothing stored means
     * no match.
     */
    public static boolean matches(EntityHitResult hit) {
        return entity != null && hit.getEntity() == entity;
    }

    public static Entity entity() {
        return entity;
    }

    public static Vec3 location() {
        return location;
    }
}
