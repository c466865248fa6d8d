// Plain stand-in for Minecraft 1.21.1's BlockState, written from this mod's calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// A block with its property values; equal blocks and values make equal states.
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Map.copyOf(values); }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.properties.isAir; }
    public boolean canBeReplaced() { return block.properties.replaceable; }
    public boolean blocksMotion() { return block.properties.hasCollision; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }
    public float getExplosionResistance() { return block.properties.explosionResistance; }
    public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) { return block.properties.soundType; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) { return (T) values.get(property); }

    /**
     * Minecraft keeps one shared instance per block and value combination, so its states can be
     * compared with ==; here each call builds a new object, so only equals matches them.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public FluidState getFluidState() { return block.getFluidState(this); }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.properties.canOcclude && !getShape(level, pos).isEmpty(); }
    public long getSeed(BlockPos pos) { return pos.getX() * 73856093L ^ pos.getY() * 19349663L ^ pos.getZ() * 83492791L; }
    public boolean canSurvive(BlockGetter level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { block.tick(this, level, pos, random); }
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) { block.onPlace(this, level, pos, oldState, moved); }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moved) {
        block.neighborChanged(this, level, pos, neighborBlock, neighborPos, moved);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    // Share of the block broken per tick of holding attack: unbreakable blocks never, instant ones at once.
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        // Ignores the player: Minecraft divides the player's mining speed by the hardness, then by
        // 30 with a tool that can harvest the block or 100 without, so here bare hands break as
        // fast as any tool.
        return hardness < 0.0F ? 0.0F : hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }

    /**
     * Ignores the player's tool, unlike the game, which refuses blocks that need the correct tool.
     */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) { return getDestroySpeed(level, pos) >= 0.0F; }

    public int getExpDrop(BlockGetter level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) { return 0; }

    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? 11 : 3);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return Objects.hash(block, values); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values); }
}
