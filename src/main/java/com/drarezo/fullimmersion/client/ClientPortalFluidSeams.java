/*
 * Draws flat fluid surfaces on the client where fluid meets a portal, from two sources in one
 * pass. handle stores or deletes seam records sent by the server, keyed by their source and entry
 * endpoints. render first draws the stored seams that belong to the current level and render
 * context. It then scans the cells beside each visible source portal for fluid to draw. Both
 * passes share a per-frame cap and a set of drawn cells, and the buffered surfaces are flushed
 * once at the end.
 */
package com.drarezo.fullimmersion.client;

import com.drarezo.fullimmersion.ClientPortalParticleCompatibility;
import com.drarezo.fullimmersion.FullImmersionConfig;
import com.drarezo.fullimmersion.PortalGeometryCompat;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;
import qouteall.imm_ptl.core.render.context_management.WorldRenderInfo;

/**
 * Draws flat fluid surfaces at portal seams: the seam records received from
 * the server, plus fluid found directly behind visible source portals.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientPortalFluidSeams {
    /**
     * Seams and portals farther than 64 blocks from the camera are not drawn; the check uses
     * squared distances, 4096.
     */
    private static final double MAX_DISTANCE_SQR = 64.0D * 64.0D;
    /**
     * Shared by both passes; once it is reached, the remaining seams and portals are not drawn
     * that frame.
     */
    private static final int MAX_SEAMS_PER_FRAME = 128;
    /**
     * A portal whose inflated box covers more cells than this is skipped outright instead of
     * scanned.
     */
    private static final int MAX_CELLS_PER_PORTAL = 4096;
    /**
     * Insertion order decides which seams come first under the per-frame cap. Replacing the record
     * for an existing key keeps its place.
     */
    private static final Map<SeamKey, SeamRecord> SEAMS = new LinkedHashMap<>();

    private ClientPortalFluidSeams() {}

    /**
     * Handles one seam message. A remove flag, a null id or an unknown fluid all delete the record
     * for the key; otherwise the record is stored or replaced.
     */
    public static void handle(boolean remove,
                              ResourceKey<Level> sourceDimension,
                              BlockPos sourcePos,
                              ResourceKey<Level> entryDimension,
                              BlockPos entryPos,
                              boolean destinationEndpoint,
                              ResourceKey<Level> renderDimension,
                              BlockPos renderPos,
                              ResourceLocation fluidId,
                              int visualAmount,
                              Direction visibleSide,
                              Direction flowDirection,
                              UUID renderThroughPortal,
                              long visibleAfter) {
        // Positions are made immutable, so a mutable BlockPos from the caller cannot change the
        // key or the record later.
        SeamKey key = new SeamKey(
                sourceDimension,
                sourcePos.immutable(),
                entryDimension,
                entryPos.immutable(),
                destinationEndpoint);
        if (remove) {
            SEAMS.remove(key);
            return;
        }

        Fluid fluid = fluidId == null ? null : BuiltInRegistries.FLUID.get(fluidId);
        // The fluid registry answers an unknown id with the empty fluid.
        if (fluid == null || fluid == Fluids.EMPTY) {
            SEAMS.remove(key);
            return;
        }

        // The visual amount is clamped to 1..7; for example, 0 becomes 1 and 9 becomes 7.
        SEAMS.put(key, new SeamRecord(
                renderDimension,
                renderPos.immutable(),
                fluid,
                Math.max(1, Math.min(7, visualAmount)),
                visibleSide,
                flowDirection,
                renderThroughPortal,
                visibleAfter));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        SEAMS.clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES
                || !FullImmersionConfig.FLUID_FLOW.get()
                || SEAMS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Inside a portal view this is the level being drawn, which can differ from the player's
        // own level.
        ClientLevel level = renderedLevel(minecraft);
        if (level == null) {
            return;
        }

        Vec3 camera = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        int rendered = 0;
        boolean drew = false;
        // Cells already drawn this frame. The portal scan checks it, so a stored seam and a
        // scanned cell never draw the same block twice.
        Set<BlockPos> renderedCells = new HashSet<>();

        for (SeamRecord seam : SEAMS.values()) {
            // visibleAfter is a game-time threshold: a record stays hidden until the level clock
            // reaches it. Cells holding a fluid proxy block entity are skipped in both passes.
            if (rendered >= MAX_SEAMS_PER_FRAME
                    || !seam.dimension().equals(level.dimension())
                    || level.getGameTime() < seam.visibleAfter()
                    || !level.isLoaded(seam.pos())
                    || level.getBlockEntity(seam.pos()) instanceof PortalFluidProxyBlockEntity
                    || !isOwnedRenderContext(seam, camera)
                    || Vec3.atCenterOf(seam.pos()).distanceToSqr(camera) > MAX_DISTANCE_SQR) {
                continue;
            }

            renderSurface(level, seam.pos(), seam.fluid(), seam.visualAmount(),
                    seam.visibleSide(), seam.flowDirection(), pose, camera, minecraft);
            renderedCells.add(seam.pos());
            rendered++;
            drew = true;
        }

        // Walk the cells around each visible source portal and draw a surface
        // where fluid lies one block behind the portal face.
        for (Portal portal : ClientPortalParticleCompatibility.sourcePortals(level)) {
            // isUsable also requires the portal to be teleportable.
            if (rendered >= MAX_SEAMS_PER_FRAME
                    || !isUsable(portal)
                    || !portal.isInFrontOfPortal(camera)
                    || portal.distanceToSqr(camera) > MAX_DISTANCE_SQR) {
                continue;
            }

            // The axis direction closest to the portal normal. It gives both the face the surface
            // shows and the neighbour where fluid is looked for.
            Direction wetSide = Direction.getNearest(
                    portal.getNormal().x,
                    portal.getNormal().y,
                    portal.getNormal().z);
            AABB bounds = portal.getThinBoundingBox().inflate(0.55D);
            int minX = (int) Math.floor(bounds.minX);
            int minY = (int) Math.floor(bounds.minY);
            int minZ = (int) Math.floor(bounds.minZ);
            int maxX = (int) Math.ceil(bounds.maxX);
            int maxY = (int) Math.ceil(bounds.maxY);
            int maxZ = (int) Math.ceil(bounds.maxZ);
            // Computed as a long so a huge box cannot overflow. For example, a box spanning x
            // 0..2, y 64..67 and z 5..5 inflates to x -0.55..2.55, y 63.45..67.55 and z
            // 4.45..5.55, giving 5 × 6 × 3 = 90 cells.
            long cells = (long) (maxX - minX + 1)
                    * (maxY - minY + 1)
                    * (maxZ - minZ + 1);
            if (cells > MAX_CELLS_PER_PORTAL) {
                continue;
            }

            for (BlockPos cursor : BlockPos.betweenClosed(
                    minX, minY, minZ, maxX, maxY, maxZ)) {
                if (rendered >= MAX_SEAMS_PER_FRAME) {
                    break;
                }
                // betweenClosed reuses one mutable cursor, so the position is copied before it
                // goes into the set.
                BlockPos pos = cursor.immutable();
                if (renderedCells.contains(pos)
                        || !level.isLoaded(pos)
                        || level.getBlockEntity(pos) instanceof PortalFluidProxyBlockEntity) {
                    continue;
                }

                Vec3 center = Vec3.atCenterOf(pos);
                double planeDistance = portal.getDistanceToPlane(center);
                // Only cells on the front side of the portal plane, at most
                // a little over half a block away from it. A point exactly in
                // the plane is still accepted.
                if (planeDistance < -0.0001D || planeDistance > 0.58D) {
                    continue;
                }
                Vec3 projected = center.subtract(portal.getNormal().scale(planeDistance));
                // Test against the portal's actual opening shape, not only
                // its bounding rectangle.
                if (!PortalGeometryCompat.isPointInPortalProjection(portal, projected, 0.25D)) {
                    continue;
                }
                // The fluid is read from the neighbour one step along wetSide, not from the cell
                // being drawn.
                BlockPos fluidPos = pos.relative(wetSide);
                FluidState fluid = level.getFluidState(fluidPos);
                // Fluid at amount 1 or less is not drawn. Water is also skipped when the
                // destination dimension is ultra-warm.
                if (fluid.isEmpty()
                        || fluid.getAmount() <= 1
                        || cannotEnterDestination(portal, fluid)) {
                    continue;
                }

                Vec3 flow = fluid.getFlow(level, fluidPos);
                // A flow with no horizontal part, such as still fluid, is drawn as flowing
                // opposite to wetSide. Otherwise the nearest horizontal direction of the flow is
                // used.
                Direction flowDirection = Math.abs(flow.x) < 0.0001D && Math.abs(flow.z) < 0.0001D
                        ? wetSide.getOpposite()
                        : Direction.getNearest(flow.x, 0.0D, flow.z);
                // Draws one level below the fluid's amount: a source of 8 draws as 7, and an
                // amount of 2 draws as 1.
                renderSurface(level, pos, fluid.getType(),
                        Math.max(1, fluid.getAmount() - 1), wetSide, flowDirection, pose, camera, minecraft);
                renderedCells.add(pos);
                rendered++;
                drew = true;
            }
        }

        if (drew) {
            // Every surface uses this one render type, so a single flush submits them all. The
            // flush happens only when something was added.
            minecraft.renderBuffers().bufferSource().endBatch(PortalFluidSurfaceRenderer.renderType());
        }
    }

    /**
     * While Immersive Portals is rendering a world, the top render info's world is used; otherwise
     * the player's level.
     */
    private static ClientLevel renderedLevel(Minecraft minecraft) {
        if (WorldRenderInfo.isRendering()) {
            WorldRenderInfo info = WorldRenderInfo.getTopRenderInfo();
            if (info != null) {
                return info.world;
            }
        }
        return minecraft.level;
    }

    private static void renderSurface(ClientLevel level, BlockPos pos, Fluid fluid,
                                      int visualAmount, Direction visibleSide, Direction flowDirection,
                                      PoseStack pose, Vec3 camera, Minecraft minecraft) {
        pose.pushPose();
        // The pose is camera-relative here, so the block origin is offset by the camera position.
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        // The stack always holds one bucket; the drawn height comes from visualAmount. Light is
        // taken from the drawn cell itself.
        PortalFluidSurfaceRenderer.render(
                level,
                pos,
                new FluidStack(fluid, FluidType.BUCKET_VOLUME),
                visualAmount,
                visibleSide,
                flowDirection,
                pose,
                minecraft.renderBuffers().bufferSource(),
                LevelRenderer.getLightColor(level, level.getBlockState(pos), pos),
                OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private static boolean isUsable(Portal portal) {
        return !portal.isRemoved() && portal.isPortalValid() && portal.isVisible() && portal.getTeleportable();
    }

    /**
     * Blocks only when a client level exists for the destination; without one, nothing is blocked.
     */
    private static boolean cannotEnterDestination(Portal portal, FluidState fluid) {
        ClientLevel destination = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
        return destination != null && fluid.is(FluidTags.WATER) && destination.dimensionType().ultraWarm();
    }

    /**
     * Inside a portal view, a seam draws only in the view of the portal whose UUID it carries, and
     * a seam with none draws in no portal view. In the main view the camera must be on or outside
     * the visible face. For example, visibleSide UP at y 64 tests against 64.5: a camera at y 70
     * gives 5.5 and draws, while one at y 60 gives -4.5 and does not.
     */
    private static boolean isOwnedRenderContext(SeamRecord seam, Vec3 camera) {
        if (PortalRendering.isRendering()) {
            return seam.renderThroughPortal() != null
                    && PortalRendering.getRenderingPortal() instanceof Portal portal
                    && seam.renderThroughPortal().equals(portal.getUUID());
        }
        Direction side = seam.visibleSide();
        // Project the camera onto the visible side's outward normal. The small
        // negative tolerance only allows floating-point ties at the plane.
        double signedDistance =
                (camera.x - (seam.pos().getX() + 0.5D)) * side.getStepX()
                        + (camera.y - (seam.pos().getY() + 0.5D)) * side.getStepY()
                        + (camera.z - (seam.pos().getZ() + 0.5D)) * side.getStepZ();
        return signedDistance >= -0.00001D;
    }

    /**
     * Two records can exist for the same pair of endpoints, one for each value of
     * destinationEndpoint.
     */
    private record SeamKey(ResourceKey<Level> sourceDimension,
                           BlockPos sourcePos,
                           ResourceKey<Level> entryDimension,
                           BlockPos entryPos,
                           boolean destinationEndpoint) {
    }

    private record SeamRecord(ResourceKey<Level> dimension,
                              BlockPos pos,
                              Fluid fluid,
                              int visualAmount,
                              Direction visibleSide,
                              Direction flowDirection,
                              UUID renderThroughPortal,
                              long visibleAfter) {
    }
}
