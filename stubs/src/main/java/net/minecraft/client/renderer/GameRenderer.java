// Plain stand-in for Minecraft 1.21.1's GameRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    // The current level by its renderer, seen from the main camera where it stands (70 degrees, 16:9, 256 blocks deep),
    // its projection in force; then NeoForge's last level stage, with a fresh pose stack.
    public void renderLevel(float partialTick) {
        Matrix4f view = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16.0F / 9.0F, 0.05F, 256.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        Minecraft.getInstance().levelRenderer.renderLevel(mainCamera, view, projection);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack(), mainCamera));
    }
}
