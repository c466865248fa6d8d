// Plain stand-in for Minecraft 1.21.1's Container, written from this mod's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container {
    boolean stillValid(Player player);

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) { return stillValidBlockEntity(blockEntity, player, 4.0F); }

    // Usable while the block entity is still in place and within the player's block reach plus the buffer.
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, float buffer) {
        Level level = blockEntity.getLevel();
        return level != null && level.getBlockEntity(blockEntity.getBlockPos()) == blockEntity && player.canInteractWithBlock(blockEntity.getBlockPos(), buffer);
    }
}
