// Plain stand-in for Minecraft 1.21.1's Inventory, written from this mod's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return items.get(selected); }

    public boolean contains(ItemStack stack) {
        return items.stream().anyMatch(s -> !s.isEmpty() && s.is(stack.getItem()));
    }

    // Puts the stack into the first empty slot; false when the inventory is full.
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) { items.set(i, stack); return true; }
        }
        return false;
    }
}
