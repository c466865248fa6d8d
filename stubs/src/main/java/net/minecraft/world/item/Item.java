// Plain stand-in for Minecraft 1.21.1's Item, written from this mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class Item {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    final int maxDamage;

    public Item(Properties properties) { maxDamage = properties.maxDamage; }

    public static class Properties {
        private int maxDamage;

        public Properties durability(int maxDamage) { this.maxDamage = maxDamage; return this; }
    }
}
