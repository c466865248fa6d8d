package com.drarezo.fullimmersion.client;

import qouteall.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Tracks, per portal layer, whether an outline was rendered.
 *
 * <p>The current portal layer, clamped to 0..30, is used as a bit index.</p>
 */
public final class PortalGlowState {
    /**
     * Bit n is set when an outline was marked at layer n and has not been cleared or consumed
     * since.
     */
    private static int layersWithOutlines;

    private PortalGlowState() {
    }

    public static void beginPortalView() {
        layersWithOutlines &= ~layerBit();
    }

    public static void markOutlineRendered() {
        layersWithOutlines |= layerBit();
    }

    /**
     * Reads and clears, so a second call at the same layer returns false until another outline is
     * marked.
     */
    public static boolean consumePortalViewOutline() {
        int bit = layerBit();
        boolean present = (layersWithOutlines & bit) != 0;
        layersWithOutlines &= ~bit;
        return present;
    }

    private static int layerBit() {
        // Layers above 30 share bit 30 and negative layers share bit 0, which keeps the shift
        // below the sign bit.
        int layer = Math.min(PortalRendering.getPortalLayer(), 30);
        return 1 << Math.max(layer, 0);
    }
}
