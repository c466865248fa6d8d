// Plain stand-in for Carry On's CarryOnData, written from this mod's calls.
package tschipp.carryon.common.carry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CarryOnData {
    public enum CarryType { BLOCK, ENTITY, INVALID }

    private CarryType type = CarryType.INVALID;
    private BlockState block;
    private BlockEntity blockEntity;

    public boolean isCarrying() {
        return type != CarryType.INVALID;
    }

    public boolean isCarrying(CarryType carryType) {
        return type == carryType;
    }

    public void setBlock(BlockState state, BlockEntity entity) {
        type = CarryType.BLOCK;
        block = state;
        blockEntity = entity;
    }

    // The stand-in keeps only that an entity is carried.
    public void setEntity(Entity entity) {
        type = CarryType.ENTITY;
    }

    // Null while no block is carried.
    public BlockState getBlock() {
        return block;
    }

    // The carried block entity, if the carried block had one; the caller moves it to pos.
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntity;
    }

    public void clear() {
        type = CarryType.INVALID;
        block = null;
        blockEntity = null;
    }

    CarryOnData copy() {
        CarryOnData copy = new CarryOnData();
        copy.type = type;
        copy.block = block;
        copy.blockEntity = blockEntity;
        return copy;
    }
}
