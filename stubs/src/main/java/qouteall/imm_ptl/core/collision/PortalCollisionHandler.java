// Plain stand-in for Immersive Portals's PortalCollisionHandler, written from this mod's calls.
package qouteall.imm_ptl.core.collision;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.ducks.IEEntity;
import qouteall.imm_ptl.core.portal.Portal;

// The portals an entity is passing through; space behind them is cut away from the entity's collision.
public class PortalCollisionHandler {
    public final List<Portal> portals;

    public PortalCollisionHandler(List<Portal> portals) { this.portals = portals; }

    public boolean hasCollisionEntry() { return !portals.isEmpty(); }

    // The part of the box in front of every colliding portal whose area it overlaps; null when nothing is left.
    public AABB getActiveCollisionBox(Entity entity, AABB box) {
        for (Portal portal : portals) {
            if (!portal.getPortalShape().isBoxInPortalProjection(portal.getThisSideState(), box)) continue;
            Vec3 n = portal.getNormal(), o = portal.getOriginPos();
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            double[] nv = {n.x, n.y, n.z}, ov = {o.x, o.y, o.z};
            for (int i = 0; i < 3; i++) {
                if (Math.abs(nv[i]) < 0.999) continue;
                if (nv[i] > 0) lo[i] = Math.max(lo[i], ov[i]);
                else hi[i] = Math.min(hi[i], ov[i]);
                if (lo[i] >= hi[i]) return null;
            }
            box = new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
        }
        return box;
    }

    // Collects the portals whose plane cuts the entity's box while its center is in front.
    public static void update(Entity entity) {
        if (!(entity instanceof IEEntity duck) || entity instanceof Portal) return;
        AABB box = entity.getBoundingBox();
        List<Portal> touching = entity.level().getEntitiesOfClass(Portal.class, box, p -> p.isPortalValid() && p.getTeleportable()
                && p.isInFrontOfPortal(box.getCenter()) && p.getPortalShape().isBoxInPortalProjection(p.getThisSideState(), box));
        duck.ip_setPortalCollisionHandler(touching.isEmpty() ? null : new PortalCollisionHandler(touching));
    }
}
