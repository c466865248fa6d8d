// Plain stand-in for NeoForge's RenderLevelStageEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    /**
     * Only three stages exist here; NeoForge's event has more, such as one after the sky.
     */
    public enum Stage { AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_LEVEL }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Camera getCamera() {
        return camera;
    }
}
