// Plain stand-in for Minecraft 1.21.1's LevelRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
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
        // The stand-in level has no light engine: sky and block light fill every cell fully but one that a solid
        // opaque block fills, which no light enters.
        return level.getBlockState(pos).isSolidRender(level, pos) ? 0 : 15 << 20 | 15 << 4;
    }

    /**
     * Only outlines and block entities are handled, from the nine by nine chunks round the camera;
     * the game also draws sky, terrain and entities across its render distance.
     */
    public void renderLevel(Camera camera, Matrix4f view, Matrix4f projection) {
        frustum = new Frustum(view, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        outlinedEntities.clear();
        if (level == null) return;
        for (Entity entity : level.getAllEntities()) {
            if (minecraft.shouldEntityAppearGlowing(entity)) outlinedEntities.add(entity);
        }
        // The block entities of the chunks around the camera by their renderers, each stage posted after what it names.
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, camera));
        Vec3 at = camera.getPosition();
        int chunkX = Mth.floor(at.x) >> 4, chunkZ = Mth.floor(at.z) >> 4;
        for (int x = chunkX - 4; x <= chunkX + 4; x++) {
            for (int z = chunkZ - 4; z <= chunkZ + 4; z++) {
                LevelChunk chunk = level.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
                for (BlockEntity blockEntity : chunk == null ? List.<BlockEntity>of() : List.copyOf(chunk.getBlockEntities().values())) {
                    BlockPos pos = blockEntity.getBlockPos();
                    pose.pushPose();
                    pose.translate(pos.getX() - at.x, pos.getY() - at.y, pos.getZ() - at.z);
                    minecraft.getBlockEntityRenderDispatcher().render(blockEntity, 1.0F, pose, buffers);
                    pose.popPose();
                }
            }
        }
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, camera));
        buffers.endBatch();
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /**
     * Only counted here; the game draws the outline target onto the screen.
     */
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

    /**
     * Only recorded; the game plays the sound or particles that the event type calls for.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(type, pos.immutable(), data));
    }

    public record Destruction(BlockPos pos, int stage) {}

    public record LevelEventRecord(int type, BlockPos pos, int data) {}
}
