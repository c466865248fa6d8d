// Plain stand-in for Immersive Portals's PortalRenderer, written from this mod's calls.
package qouteall.imm_ptl.core.render.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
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

    // Each visible portal of the world being drawn: within 64 blocks, valid, in the frustum and with the camera in front of it.
    protected void renderPortals(Matrix4f modelView) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        Frustum frustum = minecraft.levelRenderer.getFrustum();
        List<Portal> portals = new ArrayList<>(minecraft.level.getEntitiesOfClass(Portal.class, new AABB(camera, camera).inflate(64)));
        portals.addAll(GlobalPortalStorage.getGlobalPortals(minecraft.level));
        for (Portal portal : portals) {
            if (portal.isVisible() && portal.isPortalValid() && portal.isInFrontOfPortal(camera)
                    && frustum.isVisible(portal.getThinBoundingBox())) renderPortalContent(portal);
        }
    }

    protected abstract void renderWorld(Portal portal, WorldRenderInfo info);
}
