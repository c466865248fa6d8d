// Plain stand-in for Minecraft 1.21.1's OverlayTexture, written from this mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 0;
}
