// Plain stand-in for Minecraft 1.21.1's LevelChunk, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /**
     * Unlike Minecraft's, this leaves any block entity at the position in place when the block
     * changes.
     */
    public void setBlockState(BlockPos pos, BlockState state) {
        if (state.is(Blocks.AIR)) states.remove(pos.immutable()); else states.put(pos.immutable(), state);
    }
}
