// Plain stand-in for Minecraft 1.21.1's CraftingMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

public class CraftingMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;

    /**
     * The id and the inventory go unused here; Minecraft's menu builds its slots from them.
     */
    public CraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) { this.access = access; }

    @Override public boolean stillValid(Player player) { return stillValid(access, player, Blocks.CRAFTING_TABLE); }
}
