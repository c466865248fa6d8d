package com.drarezo.fullimmersion.client;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Draws the fluid overlay of a portal fluid proxy only when that proxy is the
 * player's current eye block.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientVirtualFluidOverlay {
    private ClientVirtualFluidOverlay() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A portal view renders its level again, so the overlay is drawn only after the main view's level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || PortalRendering.isRendering()
                || minecraft.player == null || minecraft.level == null) {
            return;
        }

        // The eye block is the block containing the eye position, not the block the feet stand in.
        BlockPos eyePos = BlockPos.containing(minecraft.player.getEyePosition());
        if (!(minecraft.level.getBlockEntity(eyePos) instanceof PortalFluidProxyBlockEntity proxy)
                || proxy.getFluidStack().isEmpty()) {
            return;
        }

        // Only draw when the eye is below the virtual fluid surface.
        double localEyeHeight = minecraft.player.getEyePosition().y - eyePos.getY();
        // The visual amount is in ninths of a block. For example, amount 7 gives about 0.78, so an
        // eye 0.8 above the block floor sees no overlay.
        double virtualHeight = proxy.getVisualAmount() / 9.0D;
        if (localEyeHeight > virtualHeight) {
            return;
        }

        // Water is skipped; only other fluids get this overlay.
        if (proxy.getVirtualFluidState().is(FluidTags.WATER)) {
            return;
        }

        // The overlay comes from the fluid type's client extension, drawn over the finished level
        // with the level's projection, as the game draws the overlay of a fluid the eye is in.
        IClientFluidTypeExtensions.of(proxy.getFluidStack().getFluid())
                .renderOverlay(minecraft, event.getPoseStack());
    }
}
