// Plain stand-in for Immersive Portals's PortalShape, written from this mod's calls.
package qouteall.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface PortalShape {
    // The rectangle: the box's projection onto the plane overlaps the portal area.
    PortalShape RECTANGULAR = (state, box) -> {
        Vec3 c = box.getCenter().subtract(state.position());
        Vec3 w = state.axisW(), h = state.axisH();
        double ex = box.getXsize() / 2, ey = box.getYsize() / 2, ez = box.getZsize() / 2;
        double rw = ex * Math.abs(w.x) + ey * Math.abs(w.y) + ez * Math.abs(w.z);
        double rh = ex * Math.abs(h.x) + ey * Math.abs(h.y) + ez * Math.abs(h.z);
        return Math.abs(c.dot(w)) <= state.width() / 2 + rw && Math.abs(c.dot(h)) <= state.height() / 2 + rh;
    };

    boolean isBoxInPortalProjection(UnilateralPortalState state, AABB box);
}
