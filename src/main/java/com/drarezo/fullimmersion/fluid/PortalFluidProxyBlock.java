package com.drarezo.fullimmersion.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Invisible block placed in a portal aperture while fluid is bridged through the portal. Its
 * block entity carries the virtual fluid; the block itself holds none, and like the barrier it has
 * no outline and bridges fluid on a neighbour change.
 */
public final class PortalFluidProxyBlock extends PortalFluidBarrierBlock implements EntityBlock {
    public PortalFluidProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortalFluidProxyBlockEntity(pos, state);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof PortalFluidProxyBlockEntity proxy)) {
            return;
        }
        proxy.serverTick(level, pos);
        // serverTick may have replaced the proxy with air; only a proxy still in place ticks again.
        // The first tick is scheduled by the block entity's onLoad.
        if (level.getBlockState(pos).is(this)) {
            level.scheduleTick(pos, this, proxy.tickDelay(level));
        }
    }
}
