// Plain stand-in for Minecraft 1.21.1's GuiGraphics, written from this mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }
}
