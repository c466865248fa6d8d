// Plain stand-in for Minecraft 1.21.1's GameRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    // The current level by its renderer, seen from the main camera where it stands (70 degrees, 16:9, 256 blocks deep).
    public void renderLevel(float partialTick) {
        Matrix4f view = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16.0F / 9.0F, 0.05F, 256.0F);
        Minecraft.getInstance().levelRenderer.renderLevel(mainCamera, view, projection);
    }
}
