// Plain stand-in for Minecraft 1.21.1's Container, written from this mod's calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface Container {
    boolean stillValid(Player player);

    // Usable while the block entity is still in place and the player, in its level, is within maxDistance of its centre.
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, int maxDistance) {
        Level level = blockEntity.getLevel();
        return level != null && !blockEntity.isRemoved() && level.getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && player.level() == level && player.distanceToSqr(Vec3.atCenterOf(blockEntity.getBlockPos())) <= (double) maxDistance * maxDistance;
    }
}
