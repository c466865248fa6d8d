// Plain stand-in for Minecraft 1.21.1's BlockRenderDispatcher, written from this mod's calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    // A full cube: one untinted quad on each face, its corners as x, y, z, u, v.
    private static final BakedModel CUBE = (state, side, random) -> side == null ? List.of() : List.of(face(side));
    public final Map<BlockState, BakedModel> models = new HashMap<>();

    // A block is drawn as a full cube unless another model is set for its state.
    public BakedModel getBlockModel(BlockState state) {
        return models.getOrDefault(state, CUBE);
    }

    private static BakedQuad face(Direction side) {
        float[][] corners = new float[4][];
        int axis = side.getAxis().ordinal();
        float fixed = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        for (int i = 0; i < 4; i++) {
            float a = i == 1 || i == 2 ? 1 : 0, b = i >= 2 ? 1 : 0;
            float[] p = axis == 0 ? new float[] {fixed, a, b} : axis == 1 ? new float[] {a, fixed, b} : new float[] {a, b, fixed};
            corners[i] = new float[] {p[0], p[1], p[2], a, b};
        }
        return new BakedQuad(corners, -1, side);
    }
}
