// Plain stand-in for Minecraft 1.21.1's BucketItem, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    // Pours the bucket's fluid as a source block into an empty or replaceable block.
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack container) {
        if (content == Fluids.EMPTY) return false;
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !state.canBeReplaced()) return false;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }

    // A plain bucket carries nothing besides its fluid.
    public void checkExtraContent(Player player, Level level, ItemStack stack, BlockPos pos) {}
}
