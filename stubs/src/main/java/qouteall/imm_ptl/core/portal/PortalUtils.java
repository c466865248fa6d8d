// Plain stand-in for Immersive Portals's PortalUtils, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import qouteall.q_misc_util.my_util.RayTraceResult;

public class PortalUtils {
    // The first portal the segment passes through, front to back.
    public static Optional<Pair<Portal, RayTraceResult>> raytracePortals(
            Level level, Vec3 from, Vec3 to, boolean includeGlobalPortals, Predicate<Portal> predicate) {
        List<Portal> candidates = new ArrayList<>(level.getEntitiesOfClass(Portal.class, new AABB(from, to).inflate(1), predicate));
        if (includeGlobalPortals) GlobalPortalStorage.getGlobalPortals(level).stream().filter(predicate).forEach(candidates::add);
        Pair<Portal, RayTraceResult> best = null;
        double length = to.distanceTo(from);
        for (Portal portal : candidates) {
            Vec3 hit = portal.rayTrace(from, to);
            if (hit == null) continue;
            double t = length == 0 ? 0 : hit.distanceTo(from) / length;
            if (best == null || t < best.getSecond().t()) best = Pair.of(portal, new RayTraceResult(t, hit));
        }
        return Optional.ofNullable(best);
    }
}
