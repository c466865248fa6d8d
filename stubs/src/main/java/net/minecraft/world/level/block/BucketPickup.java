// Plain stand-in for Minecraft 1.21.1's BucketPickup, written from this mod's calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public interface BucketPickup {
    ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state);

    Optional<SoundEvent> getPickupSound(BlockState state);
}
