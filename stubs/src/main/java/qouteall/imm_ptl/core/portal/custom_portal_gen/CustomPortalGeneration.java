// Plain stand-in for Immersive Portals's CustomPortalGeneration, written from this mod's calls.
package qouteall.imm_ptl.core.portal.custom_portal_gen;

import qouteall.imm_ptl.core.portal.Portal;

public class CustomPortalGeneration {
    // The generated portals are put into their levels.
    public void onPortalsGenerated(Portal[] portals) {
        for (Portal portal : portals) portal.level().addFreshEntity(portal);
    }
}
