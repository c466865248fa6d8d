// Plain stand-in for Immersive Portals's PortalRendering, written from this mod's calls.
package qouteall.imm_ptl.core.render.context_management;

import java.util.ArrayDeque;
import java.util.Deque;
import qouteall.imm_ptl.core.portal.PortalLike;

// The stack of portals whose content is being drawn; its depth is the portal layer.
public class PortalRendering {
    private static final Deque<PortalLike> PORTALS = new ArrayDeque<>();

    public static boolean isRendering() { return !PORTALS.isEmpty(); }
    public static int getPortalLayer() { return PORTALS.size(); }
    public static PortalLike getRenderingPortal() { return PORTALS.peek(); }

    public static void onBeginPortalWorldRendering(PortalLike portal, WorldRenderInfo info) {
        PORTALS.push(portal);
        WorldRenderInfo.pushRenderInfo(info);
    }

    public static void onEndPortalWorldRendering() {
        WorldRenderInfo.popRenderInfo();
        PORTALS.pop();
    }
}
