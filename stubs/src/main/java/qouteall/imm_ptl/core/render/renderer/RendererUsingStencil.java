// Plain stand-in for Immersive Portals's RendererUsingStencil, written from this mod's calls.
package qouteall.imm_ptl.core.render.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

// Draws the views through the portals of the outer world (one layer deep), each as its level seen from the camera's image beyond it.
public class RendererUsingStencil extends PortalRenderer {
    public void onBeforeTranslucentRendering(Matrix4f modelView) {
        if (PortalRendering.isRendering()) return;
        renderedPortals.clear();
        renderPortals(modelView);
    }

    @Override
    protected void renderWorld(Portal portal, WorldRenderInfo info) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.getPosition();
        camera.setPosition(info.cameraPos);
        try {
            minecraft.gameRenderer.renderLevel(1.0F);
        } finally {
            camera.setPosition(eye);
        }
    }
}
