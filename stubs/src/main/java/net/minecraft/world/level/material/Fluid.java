// Plain stand-in for Minecraft 1.21.1's Fluid, written from this mod's calls.
package net.minecraft.world.level.material;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class Fluid {
    public FluidState defaultFluidState() { return new FluidState(this, this == Fluids.EMPTY ? 0 : 8, false); }

    public boolean isSame(Fluid other) { return other == this; }

    /**
     * Always false here; Minecraft answers from the tags bound to the fluid's registry entry.
     */
    public boolean is(TagKey<Fluid> tag) { return false; }

    public int getTickDelay(LevelReader level) { return 5; }

    public Item getBucket() { return Items.AIR; }

    public Optional<SoundEvent> getPickupSound() { return Optional.empty(); }

    protected BlockState createLegacyBlock(FluidState state) { return Blocks.AIR.defaultBlockState(); }

    protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) { return Vec3.ZERO; }

    protected void tick(Level level, BlockPos pos, FluidState state) {}

    @Override public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}
