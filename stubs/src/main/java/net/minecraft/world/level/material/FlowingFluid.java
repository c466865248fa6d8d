// Plain stand-in for Minecraft 1.21.1's FlowingFluid, written from this mod's calls.
package net.minecraft.world.level.material;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// A source fluid and its flowing partner share one set of traits. A scheduled tick recomputes a
// flowing cell from its neighbours, then spreads down, or sideways one amount weaker per block.
public abstract class FlowingFluid extends Fluid {
    private final int tickDelay, dropOff;
    private final TagKey<Fluid> tag;
    private final Supplier<Block> block;
    private final Supplier<Item> bucket;
    private final SoundEvent pickupSound;
    private final FlowingFluid flowing;
    private FlowingFluid source;

    protected FlowingFluid(int tickDelay, int dropOff, TagKey<Fluid> tag, Supplier<Block> block, Supplier<Item> bucket, SoundEvent pickupSound) {
        this(null, tickDelay, dropOff, tag, block, bucket, pickupSound);
    }

    protected FlowingFluid(FlowingFluid flowing) {
        this(flowing, flowing.tickDelay, flowing.dropOff, flowing.tag, flowing.block, flowing.bucket, flowing.pickupSound);
    }

    private FlowingFluid(FlowingFluid flowing, int tickDelay, int dropOff, TagKey<Fluid> tag, Supplier<Block> block, Supplier<Item> bucket, SoundEvent pickupSound) {
        this.tickDelay = tickDelay; this.dropOff = dropOff; this.tag = tag; this.block = block; this.bucket = bucket; this.pickupSound = pickupSound;
        this.flowing = flowing == null ? this : flowing;
        this.source = this;
        if (flowing != null) flowing.source = this;
    }

    public FlowingFluid getSource() { return source; }
    public FlowingFluid getFlowing() { return flowing; }
    public FluidState getSource(boolean falling) { return new FluidState(source, 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, falling); }

    @Override public boolean isSame(Fluid other) { return other == source || other == flowing; }
    @Override public boolean is(TagKey<Fluid> other) { return other.equals(tag); }
    @Override public int getTickDelay(LevelReader level) { return tickDelay; }
    @Override public Item getBucket() { return bucket.get(); }
    @Override public Optional<SoundEvent> getPickupSound() { return Optional.of(pickupSound); }

    @Override protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : Math.min(15, 8 - Math.min(state.getAmount(), 8) + (state.isFalling() ? 8 : 0));
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    @Override protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        double x = 0, z = 0;
        for (Direction direction : Direction.values()) {
            if (direction.getStepY() != 0) continue;
            BlockPos next = pos.relative(direction);
            FluidState other = level.getFluidState(next);
            if (other.isEmpty() ? level.getBlockState(next).blocksMotion() : !isSame(other.getType())) continue;
            double drop = state.getOwnHeight() - other.getOwnHeight();
            x += direction.getStepX() * drop;
            z += direction.getStepZ() * drop;
        }
        return new Vec3(x, 0, z).normalize();
    }

    @Override public void tick(Level level, BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState next = getNewLiquid(level, pos, level.getBlockState(pos));
            if (next.isEmpty()) { level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3); return; }
            if (!next.equals(state)) { level.setBlock(pos, next.createLegacyBlock(), 3); state = next; }
        }
        BlockPos below = pos.below();
        boolean spreadDown = spread(level, pos, Direction.DOWN, getNewLiquid(level, below, level.getBlockState(below)));
        if ((spreadDown || isSame(level.getFluidState(below).getType())) && !state.isSource()) return;
        int amount = (state.isFalling() ? 8 : state.getAmount()) - dropOff;
        if (amount <= 0) return;
        // Spreads into all four sides alike; Minecraft's sends flow only toward the nearest drop
        // within a short search distance when one exists.
        for (Direction direction : Direction.values()) {
            if (direction.getStepY() == 0) spread(level, pos, direction, getFlowing(amount, false));
        }
    }

    // Into loaded cells holding less fluid than the new state, where the fluid can spread.
    private boolean spread(Level level, BlockPos pos, Direction direction, FluidState fluid) {
        BlockPos to = pos.relative(direction);
        BlockState toState = level.getBlockState(to);
        if (!level.isLoaded(to) || level.getFluidState(to).getAmount() >= fluid.getAmount()
                || !canSpreadTo(level, pos, level.getBlockState(pos), direction, to, toState, level.getFluidState(to), fluid.getType())) return false;
        spreadTo(level, to, toState, direction, fluid);
        return true;
    }

    // Fed from above it falls at full strength; otherwise the strongest side neighbour of this kind, one drop weaker.
    protected FluidState getNewLiquid(Level level, BlockPos pos, BlockState state) {
        // Never creates a source here; in Minecraft water with two or more neighbouring sources
        // becomes a new source.
        if (isSame(level.getFluidState(pos.above()).getType())) return getFlowing(8, true);
        int strongest = 0;
        for (Direction direction : Direction.values()) {
            FluidState other = level.getFluidState(pos.relative(direction));
            if (direction.getStepY() == 0 && isSame(other.getType())) strongest = Math.max(strongest, other.getAmount());
        }
        return strongest - dropOff <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(strongest - dropOff, false);
    }

    // Into cells that hold no fluid or flowing fluid of this kind, and can hold the new one.
    protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
        return (toFluid.isEmpty() || isSame(toFluid.getType()) && !toFluid.isSource()) && canHoldFluid(level, toPos, toState, fluid);
    }

    private boolean canHoldFluid(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Only replaceability and motion blocking count here; Minecraft's also refuses doors,
        // signs, ladders and some other blocks, and asks a LiquidBlockContainer whether it takes
        // the fluid.
        return state.canBeReplaced() || !state.blocksMotion();
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        // Overwrites the cell directly; Minecraft's fills a LiquidBlockContainer in place and
        // otherwise first lets the fluid break the old block, dropping its items for water.
        level.setBlock(pos, fluid.createLegacyBlock(), 3);
    }
}
