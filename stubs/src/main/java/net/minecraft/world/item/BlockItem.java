// Plain stand-in for Minecraft 1.21.1's BlockItem, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

// The item of a block; making it ties the block to it, so the block's asItem finds it.
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }
}
