/*
 * Wraps the Immersive Portals portal raytrace and cuts each result down to a pair of the portal
 * and its hit position, so callers do not depend on the library's full result type. An empty
 * result stays empty.
 */
package com.drarezo.fullimmersion;

import com.mojang.datafixers.util.Pair;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalUtils;

public final class PortalRaycastCompat {
    private PortalRaycastCompat() {
    }

    public static Optional<Pair<Portal, Vec3>> raytracePortals(
            Level level,
            Vec3 start,
            Vec3 end,
            boolean includeGlobalPortals,
            Predicate<Portal> predicate
    ) {
        return PortalUtils.raytracePortals(level, start, end, includeGlobalPortals, predicate)
                .map(result -> Pair.of(result.getFirst(), result.getSecond().hitPos()));
    }
}
