// Plain stand-in for Minecraft 1.21.1's Fluids, written from this mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid FLOWING_WATER = register("flowing_water",
            new FlowingFluid(5, 1, FluidTags.WATER, () -> Blocks.WATER, () -> Items.WATER_BUCKET, SoundEvents.BUCKET_FILL) {});
    public static final FlowingFluid WATER = register("water", new FlowingFluid(FLOWING_WATER) {});
    /**
     * Lava gets no tag here, while Minecraft's lava fluids belong to the lava fluid tag.
     */
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava",
            new FlowingFluid(30, 2, null, () -> Blocks.LAVA, () -> Items.LAVA_BUCKET, SoundEvents.BUCKET_FILL_LAVA) {});
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(FLOWING_LAVA) {});

    private Fluids() {}

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }
}
