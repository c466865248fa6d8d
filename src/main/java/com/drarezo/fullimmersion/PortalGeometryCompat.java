package com.drarezo.fullimmersion;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

public final class PortalGeometryCompat {
    private PortalGeometryCompat() { }

    /**
     * Tests whether a box of the given margin around {@code point} lies in the
     * projected portal shape of this side.
     */
    public static boolean isPointInPortalProjection(
        Portal portal, Vec3 point, double margin) {
        // The margin is clamped so a zero or negative margin still gives a non-empty sample box.
        AABB sample = new AABB(point, point)
            .inflate(Math.max(0.001D, margin));
        return portal.getPortalShape().isBoxInPortalProjection(
            portal.getThisSideState(), sample);
    }
}
