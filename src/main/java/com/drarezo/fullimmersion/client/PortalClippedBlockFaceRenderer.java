/*
 * Redraws, in the main view, the block faces that an axis-aligned portal plane cuts through. At
 * the after-block-entities stage it walks the source portals and drops any that are removed,
 * invalid, hidden, over 64 blocks away, outside the frustum or tilted off an axis. It then scans
 * the block cells around each remaining portal. For every model-shaped block the plane passes
 * through, the quads culled to the portal's facing are shifted to sit just past the plane and
 * queued. Each render type used is flushed at the end, and at most 128 blocks are drawn per frame.
 */
package com.drarezo.fullimmersion.client;

import com.drarezo.fullimmersion.ClientPortalParticleCompatibility;
import com.drarezo.fullimmersion.PortalGeometryCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class PortalClippedBlockFaceRenderer {
    /**
     * Compared with the squared camera-to-portal distance, so portals beyond 64 blocks are skipped
     * without a square root.
     */
    private static final double MAX_DISTANCE_SQR = 64.0 * 64.0;
    /**
     * A portal is handled only when the absolute dot of its normal with the nearest axis is at
     * least 0.9999.
     */
    private static final double AXIS_EPSILON = 0.0001;
    private static final double FACE_EPSILON = 0.002;
    /**
     * Counts blocks that drew at least one quad, not faces or quads; it is checked before each
     * portal and each cell.
     */
    private static final int MAX_FACES_PER_FRAME = 128;

    private PortalClippedBlockFaceRenderer() {
    }

    @SubscribeEvent
    public static void renderClippedFaces(RenderLevelStageEvent event) {
        // Runs once in the level pass at this stage and never while a portal's view is being
        // drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || PortalRendering.isRendering()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        ClientLevel level = minecraft.level;
        Vec3 camera = event.getCamera().getPosition();
        int rendered = 0;
        Set<RenderType> usedRenderTypes = new HashSet<>();
        for (Portal portal : ClientPortalParticleCompatibility.sourcePortals(level)) {
            if (rendered >= MAX_FACES_PER_FRAME) {
                break;
            }
            // The frustum box is inflated by 0.60, a little more than the 0.51 scan margin below;
            // a null frustum skips only the visibility test.
            if (portal.isRemoved() || !portal.isPortalValid() || !portal.isVisible()
                || portal.distanceToSqr(camera) > MAX_DISTANCE_SQR
                || minecraft.levelRenderer.getFrustum() != null
                    && !minecraft.levelRenderer.getFrustum().isVisible(portal.getThinBoundingBox().inflate(0.60))) {
                continue;
            }

            Vec3 normal = portal.getNormal();
            // A tilted normal such as (0.6, 0.8, 0) maps to UP with a dot of 0.8, below 0.9999, so
            // that portal is skipped.
            Direction face = Direction.getNearest(normal.x, normal.y, normal.z);
            Vec3 axisNormal = Vec3.atLowerCornerOf(face.getNormal());
            if (Math.abs(normal.dot(axisNormal)) < 1.0 - AXIS_EPSILON) {
                continue;
            }

            Vec3 origin = portal.getOriginPos();
            // Widened by 0.51 so the cells the plane crosses are all visited; the range and
            // projection tests below discard the extra cells.
            AABB bounds = portal.getThinBoundingBox().inflate(0.51);
            BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
            BlockPos max = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
            for (BlockPos cursor : BlockPos.betweenClosed(min, max)) {
                if (rendered >= MAX_FACES_PER_FRAME) {
                    break;
                }

                BlockPos pos = cursor.immutable();
                double plane = axisCoordinate(origin, face.getAxis());
                double localPlane = plane - axisCoordinate(pos, face.getAxis());
                // The cell's span along the axis must strictly contain the plane. A plane at x =
                // 10.3 gives 0.3 in cell 10. A plane exactly at x = 10.0 gives 0 for cell 10 and 1
                // for cell 9, so nothing is drawn for it.
                if (localPlane <= 0.0 || localPlane >= 1.0) {
                    continue;
                }

                // The cell centre, moved onto the plane, must fall inside the portal's projection;
                // the 0.01 tolerance is passed on to that test.
                Vec3 sample = withAxis(Vec3.atCenterOf(pos), face.getAxis(), plane);
                if (!PortalGeometryCompat.isPointInPortalProjection(portal, sample, 0.01)) {
                    continue;
                }

                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) {
                    continue;
                }

                BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
                // Reseeding with state.getSeed(pos) before each render type gives every getQuads
                // call the same random sequence, so a randomised model picks one variant.
                RandomSource random = RandomSource.create(state.getSeed(pos));
                ModelData modelData = model.getModelData(level, pos, state, ModelData.EMPTY);
                boolean drewForBlock = false;
                for (RenderType renderType : model.getRenderTypes(state, random, modelData)) {
                    random.setSeed(state.getSeed(pos));
                    // Only quads culled to the portal-facing side are taken, so just that one face
                    // of the block is redrawn.
                    List<BakedQuad> quads = model.getQuads(state, face, random, modelData, renderType);
                    if (quads.isEmpty()) {
                        continue;
                    }

                    VertexConsumer consumer = minecraft.renderBuffers().bufferSource().getBuffer(renderType);
                    PoseStack pose = event.getPoseStack();
                    pose.pushPose();
                    // Axis coordinate of the face inside its block: 1 for a positive-facing face,
                    // 0 for a negative one.
                    double originalFace = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0;
                    // The shift runs along the face's outward step. EAST face, localPlane 0.3:
                    // 0.002 - 0.7 = -0.698 moves the x = 1 face to x = 0.302; WEST face: 0.002 -
                    // 0.3 = -0.298 moves the x = 0 face to x = 0.298, FACE_EPSILON past the plane.
                    double shift = FACE_EPSILON - Math.abs(localPlane - originalFace);
                    pose.translate(
                        pos.getX() - camera.x + face.getStepX() * shift,
                        pos.getY() - camera.y + face.getStepY() * shift,
                        pos.getZ() - camera.z + face.getStepZ() * shift
                    );
                    // Lit as the cell the face looks into, as the game lights a block face; inside
                    // the solid block no light reaches.
                    int light = LevelRenderer.getLightColor(level, state, pos.relative(face));
                    for (BakedQuad quad : quads) {
                        // Tint is unpacked per quad: 0xff8000 gives red 1.0, green 128/255 ≈ 0.502
                        // and blue 0. Untinted quads stay white.
                        int tint = quad.isTinted()
                            ? minecraft.getBlockColors().getColor(state, level, pos, quad.getTintIndex())
                            : 0xffffff;
                        float red = (tint >> 16 & 0xff) / 255.0F;
                        float green = (tint >> 8 & 0xff) / 255.0F;
                        float blue = (tint & 0xff) / 255.0F;
                        consumer.putBulkData(pose.last(), quad, red, green, blue, 1.0F, light, OverlayTexture.NO_OVERLAY);
                    }
                    pose.popPose();
                    usedRenderTypes.add(renderType);
                    drewForBlock = true;
                }
                if (drewForBlock) {
                    rendered++;
                }
            }
        }
        // Ending each used batch here draws the queued faces during this stage.
        for (RenderType renderType : usedRenderTypes) {
            minecraft.renderBuffers().bufferSource().endBatch(renderType);
        }
    }

    /**
     * Returns the coordinate along the given axis; the BlockPos overload gives the cell's lower
     * corner.
     */
    private static double axisCoordinate(Vec3 value, Direction.Axis axis) {
        return switch (axis) {
            case X -> value.x;
            case Y -> value.y;
            case Z -> value.z;
        };
    }

    private static double axisCoordinate(BlockPos value, Direction.Axis axis) {
        return switch (axis) {
            case X -> value.getX();
            case Y -> value.getY();
            case Z -> value.getZ();
        };
    }

    private static Vec3 withAxis(Vec3 value, Direction.Axis axis, double coordinate) {
        return switch (axis) {
            case X -> new Vec3(coordinate, value.y, value.z);
            case Y -> new Vec3(value.x, coordinate, value.z);
            case Z -> new Vec3(value.x, value.y, coordinate);
        };
    }
}
