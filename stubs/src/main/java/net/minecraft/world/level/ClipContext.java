// Plain stand-in for Minecraft 1.21.1's ClipContext, written from this mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from; this.to = to; this.block = block; this.fluid = fluid; this.entity = entity;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public Entity getEntity() { return entity; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The entity's collision context is not used here, unlike the game, which takes each shape
        // with it.
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }

    public boolean canPick(FluidState state) {
        return fluid == Fluid.ANY ? !state.isEmpty() : fluid == Fluid.SOURCE_ONLY && state.isSource();
    }

    public enum Block { COLLIDER, OUTLINE }

    /**
     * The game's WATER option does not exist here.
     */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }
}
