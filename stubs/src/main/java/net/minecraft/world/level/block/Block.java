// Plain stand-in for Minecraft 1.21.1's Block, written from this mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private BlockState defaultState = new BlockState(this, Map.of());

    public Block(Properties properties) { super(properties); }

    public final BlockState defaultBlockState() { return defaultState; }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    // Each distinct state gets the next number the first time it is asked for.
    public static synchronized int getId(BlockState state) {
        // Numbers follow the order in which states are first asked for, not the game's
        // registration order, so they differ from the game's ids.
        int id = STATE_IDS.indexOf(state);
        if (id < 0) { STATE_IDS.add(state); id = STATE_IDS.size() - 1; }
        return id;
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    // The item made for this block, or air.
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        player.awardStat(Stats.BLOCK_MINED.get(this));
        player.causeFoodExhaustion(0.005F);
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    // The stand-in has no loot tables: a block drops one of its own item, on the server.
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel) popResource(level, pos, new ItemStack(state.getBlock().asItem()));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The item lands exactly at the block centre and the doTileDrops game rule is not checked,
        // unlike the game, which scatters it slightly and skips drops when that rule is off.
        if (!level.isClientSide() && !stack.isEmpty()) level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /**
     * Does nothing here, unlike the game, which spawns experience orbs.
     */
    public void popExperience(ServerLevel level, BlockPos pos, int amount) {}

    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(this)); }
}
