// Plain stand-in for Minecraft 1.21.1's AbstractContainerMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public abstract boolean stillValid(Player player);

    // A menu on a block stays valid while that block is still there and within the player's reach plus 4 blocks.
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }
}
