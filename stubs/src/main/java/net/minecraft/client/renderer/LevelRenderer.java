// Plain stand-in for Minecraft 1.21.1's LevelRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    private ClientLevel level;
    private Frustum frustum;
    public final Map<Integer, Destruction> destroyingBlocks = new HashMap<>();
    public final List<LevelEventRecord> levelEvents = new ArrayList<>();
    public final List<Entity> outlinedEntities = new ArrayList<>();
    public int entityOutlinePasses;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        destroyingBlocks.clear();
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // The stand-in level has no light engine, so every block is lit fully by sky and block light.
        return 15 << 20 | 15 << 4;
    }

    public void renderLevel(Camera camera, Matrix4f view, Matrix4f projection) {
        frustum = new Frustum(view, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        outlinedEntities.clear();
        if (level == null) return;
        for (Entity entity : level.getAllEntities()) {
            if (minecraft.shouldEntityAppearGlowing(entity)) outlinedEntities.add(entity);
        }
    }

    public Frustum getFrustum() {
        return frustum;
    }

    public void doEntityOutline() {
        entityOutlinePasses++;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
        if (stage < 0 || stage >= 10) destroyingBlocks.remove(breakerId);
        else destroyingBlocks.put(breakerId, new Destruction(pos.immutable(), stage));
    }

    // A particle is made when forced or within 32 blocks of the camera; decreased (always-visible ones) only
    // matters at reduced particle settings, which the stand-in does not have.
    public void addParticle(ParticleOptions options, boolean force, boolean decreased, double x, double y, double z, double xd, double yd, double zd) {
        if (!force && minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z) > 32 * 32) return;
        minecraft.particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(type, pos.immutable(), data));
    }

    public record Destruction(BlockPos pos, int stage) {}

    public record LevelEventRecord(int type, BlockPos pos, int data) {}
}
