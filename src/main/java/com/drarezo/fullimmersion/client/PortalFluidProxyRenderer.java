/*
 * Block entity renderer for a fluid proxy. It draws nothing when the fluid is empty, the proxy is
 * not visually ready, or the current pass does not own it. Otherwise it passes the proxy's fluid,
 * visual amount, visible side and flow direction to PortalFluidSurfaceRenderer, along with the
 * light and overlay it was given.
 */
package com.drarezo.fullimmersion.client;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/** Renders only the visible part of a portal-owned fluid proxy. */
public final class PortalFluidProxyRenderer implements BlockEntityRenderer<PortalFluidProxyBlockEntity> {
    /**
     * Lets a camera lying on the block's centre plane, give or take rounding, still count as being
     * on the visible side.
     */
    private static final double SIDE_EPSILON = 1.0e-5;

    public PortalFluidProxyRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(
        PortalFluidProxyBlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay
    ) {
        FluidStack fluid = blockEntity.getFluidStack();
        if (fluid.isEmpty() || !blockEntity.isVisualReady() || !isOwnedRenderContext(blockEntity)) {
            return;
        }

        PortalFluidSurfaceRenderer.render(
            blockEntity.getLevel(),
            blockEntity.getBlockPos(),
            fluid,
            blockEntity.getVisualAmount(),
            blockEntity.getVisibleSide(),
            blockEntity.getFlowDirection(),
            poseStack,
            bufferSource,
            packedLight,
            packedOverlay
        );
    }

    private static boolean isOwnedRenderContext(PortalFluidProxyBlockEntity blockEntity) {
        if (PortalRendering.isRendering()) {
            // Inside a portal view, only a proxy tied to the portal now being drawn renders; a
            // proxy with no portal UUID never renders there.
            UUID portal = blockEntity.getRenderThroughPortal();
            return portal != null
                && PortalRendering.getRenderingPortal() instanceof Portal renderingPortal
                && portal.equals(renderingPortal.getUUID());
        }

        // Outside portal rendering, only draw when the camera is on the visible side of the block centre.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Direction side = blockEntity.getVisibleSide();
        // Signed distance from the block centre along the visible side's normal. For side EAST and
        // block x 10, a camera at x 10.4 gives -0.1 and nothing is drawn, while a camera at x 10.6
        // gives 0.1 and the proxy draws.
        double signedDistance = (camera.x - (blockEntity.getBlockPos().getX() + 0.5)) * side.getStepX()
            + (camera.y - (blockEntity.getBlockPos().getY() + 0.5)) * side.getStepY()
            + (camera.z - (blockEntity.getBlockPos().getZ() + 0.5)) * side.getStepZ();
        return signedDistance >= -SIDE_EPSILON;
    }
}
