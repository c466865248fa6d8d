/*
 * Draws a fluid surface as one quad over the half of a block that faces a given side, or over the
 * whole top when that side is vertical. When the real neighbour in that direction holds the same
 * fluid, the corner heights copy its shared edge. Otherwise the surface is flat at a level taken
 * from the amount. The flowing or still texture is tinted, sampled at its centre and turned to the
 * flow, and the quad goes to a translucent entity buffer in the caller's block-local pose.
 */
package com.drarezo.fullimmersion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Matrix4f;

final class PortalFluidSurfaceRenderer {
    private PortalFluidSurfaceRenderer() {
    }

    /**
     * Vertices use 0..1 coordinates within the cell, so the pose must sit at the block's origin.
     * Nothing is drawn for an empty stack or when neither texture exists.
     */
    static void render(BlockAndTintGetter level, BlockPos pos, FluidStack fluid, int amount, Direction side, Direction flow, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (fluid.isEmpty()) {
            return;
        }

        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation spriteId = extensions.getFlowingTexture(fluid);
        if (spriteId == null) {
            spriteId = extensions.getStillTexture(fluid);
        }
        if (spriteId == null) {
            return;
        }

        TextureAtlasSprite sprite = Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(spriteId);
        int tint = extensions.getTintColor(fluid);
        // A zero alpha channel is treated as opaque.
        float alpha = (tint >>> 24 & 0xff) == 0 ? 1.0F : (tint >>> 24 & 0xff) / 255.0F;
        // For example, tint 0x80FF8000 gives alpha 128/255 ≈ 0.502, red 1.0, green 0.502 and blue
        // 0.
        float red = (tint >> 16 & 0xff) / 255.0F;
        float green = (tint >> 8 & 0xff) / 255.0F;
        float blue = (tint & 0xff) / 255.0F;
        Bounds bounds = ownedHalf(side);
        // Heights are ordered to match the vertices: (minX, minZ), (maxX, minZ), (maxX, maxZ),
        // (minX, maxZ).
        float[] heights = edgeMatchedHeights(level, pos, fluid.getFluid(), amount, side);
        SurfaceVertex[] vertices = new SurfaceVertex[]{
            new SurfaceVertex(bounds.minX(), heights[0], bounds.minZ()),
            new SurfaceVertex(bounds.maxX(), heights[1], bounds.minZ()),
            new SurfaceVertex(bounds.maxX(), heights[2], bounds.maxZ()),
            new SurfaceVertex(bounds.minX(), heights[3], bounds.maxZ())
        };

        VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType());
        Matrix4f matrix = poseStack.last().pose();
        for (SurfaceVertex vertex : vertices) {
            Uv uv = orientedUv(flow, vertex.x(), vertex.z(), sprite);
            vertexConsumer.addVertex(matrix, vertex.x(), vertex.y(), vertex.z())
                .setColor(red, green, blue, alpha)
                .setUv(uv.u(), uv.v())
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(0.0F, 1.0F, 0.0F);
        }
    }

    static RenderType renderType() {
        return RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS, false);
    }

    /**
     * North is -z and east is +x, so NORTH owns z 0..0.5 and EAST owns x 0.5..1; UP and DOWN fall
     * through to the whole cell.
     */
    private static Bounds ownedHalf(Direction side) {
        return switch (side) {
            case NORTH -> new Bounds(0.0F, 1.0F, 0.0F, 0.5F);
            case SOUTH -> new Bounds(0.0F, 1.0F, 0.5F, 1.0F);
            case WEST -> new Bounds(0.0F, 0.5F, 0.0F, 1.0F);
            case EAST -> new Bounds(0.5F, 1.0F, 0.0F, 1.0F);
            default -> new Bounds(0.0F, 1.0F, 0.0F, 1.0F);
        };
    }

    private static float[] edgeMatchedHeights(BlockAndTintGetter level, BlockPos pos, Fluid fluid, int amount, Direction side) {
        // Used when the neighbour holds other fluid or none: the amount over 9, clamped to 0..1.
        // An amount of 4 gives about 0.444, and 12 or more gives 1.0.
        float fallbackHeight = Math.max(0.0F, Math.min(1.0F, amount / 9.0F));
        BlockPos realNeighbor = pos.relative(side);
        FluidState realFluid = level.getFluidState(realNeighbor);
        if (!fluid.isSame(realFluid.getType())) {
            return uniformHeights(fallbackHeight);
        }

        // Match the corner heights of the real neighbouring fluid so both surfaces meet without a seam.
        CornerHeights corners = cornerHeights(level, fluid, realNeighbor);
        // Every vertex takes the neighbour's corners on the shared edge. For NORTH these are its
        // south-west and south-east corners, used at both z rows, so the half-surface slopes only
        // along the edge.
        return switch (side) {
            case NORTH -> new float[]{corners.southWest(), corners.southEast(), corners.southEast(), corners.southWest()};
            case SOUTH -> new float[]{corners.northWest(), corners.northEast(), corners.northEast(), corners.northWest()};
            case WEST -> new float[]{corners.northEast(), corners.northEast(), corners.southEast(), corners.southEast()};
            case EAST -> new float[]{corners.northWest(), corners.northWest(), corners.southWest(), corners.southWest()};
            default -> uniformHeights(fallbackHeight);
        };
    }

    private static CornerHeights cornerHeights(BlockAndTintGetter level, Fluid fluid, BlockPos pos) {
        // The centre reaches 1.0 only when the same fluid also sits above it, and then every
        // corner is full.
        float center = fluidHeight(level, fluid, pos);
        if (center >= 1.0F) {
            return new CornerHeights(1.0F, 1.0F, 1.0F, 1.0F);
        }
        float north = fluidHeight(level, fluid, pos.north());
        float south = fluidHeight(level, fluid, pos.south());
        float east = fluidHeight(level, fluid, pos.east());
        float west = fluidHeight(level, fluid, pos.west());
        // Each corner blends the centre with the two sides that share it and the diagonal cell
        // between them; for example, north-east uses north, east and the north-east cell.
        return new CornerHeights(
            averageHeight(level, fluid, center, north, east, pos.north().east()),
            averageHeight(level, fluid, center, north, west, pos.north().west()),
            averageHeight(level, fluid, center, south, east, pos.south().east()),
            averageHeight(level, fluid, center, south, west, pos.south().west())
        );
    }

    /**
     * Gives 1.0 when the same fluid also fills the cell above, otherwise that fluid's own height.
     * Any other cell gives 0 unless it is solid.
     */
    private static float fluidHeight(BlockAndTintGetter level, Fluid fluid, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        FluidState fluidState = state.getFluidState();
        if (fluid.isSame(fluidState.getType())) {
            return fluid.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : fluidState.getOwnHeight();
        }
        // Solid blocks are marked with -1 so they are left out of corner blending.
        return state.isSolidRender(level, pos) ? -1.0F : 0.0F;
    }

    private static float averageHeight(BlockAndTintGetter level, Fluid fluid, float center, float first, float second, BlockPos diagonal) {
        // A full side, or a full diagonal once it is read, forces the corner to 1.0.
        if (first >= 1.0F || second >= 1.0F) {
            return 1.0F;
        }
        float[] weighted = new float[2];
        // The diagonal is read only when a side has fluid; otherwise the corner blends just the
        // centre and the two sides.
        if (first > 0.0F || second > 0.0F) {
            float diagonalHeight = fluidHeight(level, fluid, diagonal);
            if (diagonalHeight >= 1.0F) {
                return 1.0F;
            }
            addWeightedHeight(weighted, diagonalHeight);
        }
        addWeightedHeight(weighted, center);
        addWeightedHeight(weighted, first);
        addWeightedHeight(weighted, second);
        // Example: centre 0.5, first 0.9, second solid (-1), diagonal 0 gives (0 + 0.5 + 9.0) / (1
        // + 1 + 10) ≈ 0.792. If every input is skipped, the weight stays 0 and the corner is 0.
        return weighted[1] == 0.0F ? 0.0F : weighted[0] / weighted[1];
    }

    private static void addWeightedHeight(float[] weighted, float height) {
        // Heights of 0.8 and above weigh ten times as much, which pulls corners toward nearly full
        // cells; the negative solid marker adds nothing.
        if (height >= 0.8F) {
            weighted[0] += height * 10.0F;
            weighted[1] += 10.0F;
        } else if (height >= 0.0F) {
            weighted[0] += height;
            weighted[1] += 1.0F;
        }
    }

    private static float[] uniformHeights(float height) {
        return new float[]{height, height, height, height};
    }

    /**
     * SOUTH, and any direction not listed, keeps x and z as u and v. NORTH turns them 180 degrees,
     * and WEST and EAST each turn them a quarter turn in opposite senses.
     */
    private static Uv orientedUv(Direction flow, float x, float z, TextureAtlasSprite sprite) {
        // Samples the centre of the flowing texture, rotated to follow the flow direction.
        float localU;
        float localV;
        switch (flow) {
            case NORTH -> {
                localU = 1.0F - x;
                localV = 1.0F - z;
            }
            case WEST -> {
                localU = z;
                localV = 1.0F - x;
            }
            case EAST -> {
                localU = 1.0F - z;
                localV = x;
            }
            default -> {
                localU = x;
                localV = z;
            }
        }
        // Squeezes 0..1 into 0.25..0.75 so only the middle half of the sprite is used: x 0 maps to
        // 0.25 and x 0.5 maps to 0.5.
        localU = 0.25F + localU * 0.5F;
        localV = 0.25F + localV * 0.5F;
        return new Uv(
            Mth.lerp(localU, sprite.getU0(), sprite.getU1()),
            Mth.lerp(localV, sprite.getV0(), sprite.getV1())
        );
    }

    private record Bounds(float minX, float maxX, float minZ, float maxZ) {
    }

    private record SurfaceVertex(float x, float y, float z) {
    }

    private record Uv(float u, float v) {
    }

    private record CornerHeights(float northEast, float northWest, float southEast, float southWest) {
    }
}
