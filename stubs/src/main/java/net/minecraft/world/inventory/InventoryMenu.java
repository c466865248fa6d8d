// Plain stand-in for Minecraft 1.21.1's InventoryMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    @Override public boolean stillValid(Player player) { return true; }
}
