// Plain stand-in for Minecraft 1.21.1's BlockColors, written from this mod's calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public final Map<Block, Integer> colors = new HashMap<>();

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        // Unlike Minecraft, where a block's registered color provider can vary its color with the
        // level, position and tint index, this stub returns one stored color per block and ignores
        // those three arguments. A block with no entry gives -1, as in Minecraft.
        return colors.getOrDefault(state.getBlock(), -1);
    }
}
