// Plain stand-in for Immersive Portals's PortalRenderer, written from this mod's calls.
package qouteall.imm_ptl.core.render.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

// Subclasses draw the world; this base sets up the portal layer and the camera's image on the far side.
public abstract class PortalRenderer {
    public final List<Portal> renderedPortals = new ArrayList<>();

    public void renderPortalContent(Portal portal) {
        ClientLevel world = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        if (world == null) return;
        WorldRenderInfo info = new WorldRenderInfo(world,
                portal.transformPoint(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()));
        PortalRendering.onBeginPortalWorldRendering(portal, info);
        ClientWorldLoader.withSwitchedWorld(world, () -> renderWorld(portal, info));
        renderedPortals.add(portal);
        PortalRendering.onEndPortalWorldRendering();
    }

    protected abstract void renderWorld(Portal portal, WorldRenderInfo info);
}
