/*
 * Registers, on the client only, PortalFluidProxyRenderer as the renderer for the portal fluid
 * proxy block entity type, during the renderer registration event.
 */
package com.drarezo.fullimmersion.client;

import com.drarezo.fullimmersion.FullImmersionContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class FullImmersionClient {
    private FullImmersionClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is handed over as a provider, so the renderer is built later
        // from the context the game supplies.
        event.registerBlockEntityRenderer(
            FullImmersionContent.PORTAL_FLUID_PROXY_ENTITY.get(),
            PortalFluidProxyRenderer::new
        );
    }
}
