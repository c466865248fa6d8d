// Plain stand-in for Minecraft 1.21.1's ItemUtils, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public final class ItemUtils {
    private ItemUtils() {}

    // Takes one from the used stack and hands back the filled item, into the inventory when the stack remains.
    public static ItemStack createFilledResult(ItemStack emptyStack, Player player, ItemStack filledStack) {
        if (player.getAbilities().instabuild) {
            if (!player.getInventory().contains(filledStack)) player.getInventory().add(filledStack);
            return emptyStack;
        }
        emptyStack.shrink(1);
        if (emptyStack.isEmpty()) return filledStack;
        player.getInventory().add(filledStack);
        return emptyStack;
    }
}
