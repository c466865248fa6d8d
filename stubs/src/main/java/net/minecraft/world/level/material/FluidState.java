// Plain stand-in for Minecraft 1.21.1's FluidState, written from this mod's calls.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

// A fluid with its amount (1 to 8, 8 for sources and falling fluid) and falling flag.
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    /**
     * Takes any amount and flag; in Minecraft a FluidState comes only from its fluid's state
     * definition, and equal states are one shared object.
     */
    public FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }

    public Fluid getType() { return type; }
    public int getAmount() { return amount; }
    public boolean isFalling() { return falling; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean isSource() { return type instanceof FlowingFluid flowing && flowing.getSource() == type; }
    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
    public float getOwnHeight() { return amount / 9.0F; }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return !isEmpty() && type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }
    public Vec3 getFlow(BlockGetter level, BlockPos pos) { return type.getFlow(level, pos, this); }
    public void tick(Level level, BlockPos pos) { type.tick(level, pos, this); }

    @Override public boolean equals(Object o) { return o instanceof FluidState s && s.type == type && s.amount == amount && s.falling == falling; }
    @Override public int hashCode() { return Objects.hash(type, amount, falling); }
    @Override public String toString() { return "FluidState{" + type + ", " + amount + (falling ? ", falling}" : "}"); }
}
