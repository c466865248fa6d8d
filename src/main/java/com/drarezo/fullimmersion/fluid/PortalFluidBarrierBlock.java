package com.drarezo.fullimmersion.fluid;

import com.drarezo.fullimmersion.PortalFluidCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Invisible block that keeps fluid out of a portal aperture cell. A neighbouring fluid change
 * tries to bridge that fluid through the portal instead.
 */
public class PortalFluidBarrierBlock extends Block {
    public PortalFluidBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Fluid is drawn by PortalFluidProxyRenderer, not by a block model.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty outline lets bucket and view ray traces pass through to the portal.
        return Shapes.empty();
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // The proxy's virtual fluid comes from its block entity. Reporting none here also keeps
        // the aperture protection from treating either block as a fluid placement.
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        if (level instanceof ServerLevel serverLevel) {
            PortalFluidCompatibility.tryBridgeFromBarrier(serverLevel, pos, neighborPos);
        }
    }
}
