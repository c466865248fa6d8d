// Plain stand-in for Minecraft 1.21.1's ChestMenu, written from this mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container) { this.container = container; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
}
