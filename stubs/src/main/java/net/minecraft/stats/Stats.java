// Plain stand-in for Minecraft 1.21.1's Stats, written from this mod's calls.
package net.minecraft.stats;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class Stats {
    private Stats() {}

    public static final StatType<Block> BLOCK_MINED = new StatType<>("minecraft:mined");
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
}
