// Plain stand-in for Immersive Portals's PortalManipulation, written from this mod's calls.
package qouteall.imm_ptl.core.portal;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.Level;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

public class PortalManipulation {
    // The portal standing at this portal's destination that leads back to its origin, facing its content side.
    public static Portal findReversePortal(Portal portal) {
        Level world = portal.getDestinationWorld();
        if (world == null) return null;
        List<Portal> candidates = new ArrayList<>(McHelper.findEntitiesRough(Portal.class, world, portal.getDestPos(), 0, p -> true));
        candidates.addAll(GlobalPortalStorage.getGlobalPortals(world));
        for (Portal p : candidates) {
            if (p != portal && portal.level().dimension().equals(p.getDestDim())
                    && p.getOriginPos().distanceTo(portal.getDestPos()) < 0.01
                    && p.getDestPos().distanceTo(portal.getOriginPos()) < 0.01
                    && p.getNormal().dot(portal.getContentDirection()) > 0.99) return p;
        }
        return null;
    }
}
