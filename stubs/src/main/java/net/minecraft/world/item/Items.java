// Plain stand-in for Minecraft 1.21.1's Items, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());
    public static final Item BUCKET = new BucketItem(Fluids.EMPTY, new Item.Properties());
    public static final Item WATER_BUCKET = new BucketItem(Fluids.WATER, new Item.Properties());
    public static final Item LAVA_BUCKET = new BucketItem(Fluids.LAVA, new Item.Properties());
    public static final Item STONE = new BlockItem(Blocks.STONE, new Item.Properties());
    /**
     * Carved pumpkin and both potions are plain items here, unlike the game's block item and
     * thrown potion items.
     */
    public static final Item CARVED_PUMPKIN = new Item(new Item.Properties());
    public static final Item SPLASH_POTION = new Item(new Item.Properties());
    public static final Item LINGERING_POTION = new Item(new Item.Properties());

    private Items() {}
}
