/*
 * Decides whether a mob can follow its target through a portal and still end up under the same
 * gravity. Portals that do not change gravity always pass. Otherwise the optional gravitychanger
 * mod's API is looked up once by reflection, the mob's gravity is mapped through the portal and
 * compared with the target's, and a missing mod, API or value counts as incompatible.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.Method;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import qouteall.imm_ptl.core.portal.Portal;

final class GravityRouteCompatibility {
    /**
     * Must stay declared above GET_GRAVITY_DIRECTION: static fields initialise in textual order,
     * and findGravityGetter reads this flag, which would still be false if the two were swapped.
     */
    private static final boolean GRAVITY_CHANGER_LOADED = ModList.get().isLoaded("gravitychanger");
    private static final Method GET_GRAVITY_DIRECTION = findGravityGetter();

    private GravityRouteCompatibility() {}

    static boolean canShareDestinationGravity(Entity mob, Entity target, Portal portal) {
        if (!portal.getTeleportChangesGravity()) {
            return true;
        }
        if (!GRAVITY_CHANGER_LOADED || GET_GRAVITY_DIRECTION == null) {
            return false;
        }

        Direction mobGravity = gravityOf(mob);
        Direction targetGravity = gravityOf(target);
        if (mobGravity == null || targetGravity == null) {
            return false;
        }
        Direction transformedMobGravity = portal.getTransformedGravityDirection(mobGravity);
        return transformedMobGravity == targetGravity;
    }

    private static Direction gravityOf(Entity entity) {
        try {
            // The null receiver means a static API method; a failed call yields null, which
            // canShareDestinationGravity treats as incompatible.
            return (Direction) GET_GRAVITY_DIRECTION.invoke(null, entity);
        } catch (ReflectiveOperationException exception) {
            FullImmersion.LOGGER.debug("Could not query optional Gravity Changer state", exception);
            return null;
        }
    }

    private static Method findGravityGetter() {
        if (!GRAVITY_CHANGER_LOADED) {
            return null;
        }
        try {
            Class<?> api = Class.forName("gravitychanger.api.GravityChangerAPI");
            return api.getMethod("getGravityDirection", Entity.class);
        } catch (ReflectiveOperationException exception) {
            FullImmersion.LOGGER.warn(
                    "Gravity Changer is installed, but its gravity API could not be resolved. Gravity-changing portal routes will remain disabled.",
                    exception);
            return null;
        }
    }
}
