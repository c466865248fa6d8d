// Plain stand-in for Minecraft 1.21.1's ChestBlockEntity, written from this mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

// Its saved data is its custom name, when it has one.
public class ChestBlockEntity extends BlockEntity implements Container {
    /**
     * Holds no items, unlike Minecraft's 27-slot chest, and keeps the name as plain text where the
     * game uses a text component.
     */
    private String customName = "";

    public ChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.CHEST, pos, state); }

    public ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; setChanged(); }

    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!customName.isEmpty()) tag.putString("CustomName", customName);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { customName = tag.getString("CustomName"); }
}
