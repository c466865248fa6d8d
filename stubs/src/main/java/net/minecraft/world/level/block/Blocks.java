// Plain stand-in for Minecraft 1.21.1's Blocks, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollission().strength(100.0F, 100.0F)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollission().strength(100.0F, 100.0F)));
    /**
     * The portal blocks are plain blocks here, with no portal behaviour or block entity, unlike
     * the game's portal block classes.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().noCollission().strength(-1.0F, 0.0F)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollission().strength(-1.0F, 3600000.0F)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(Properties.of().noCollission().strength(-1.0F, 3600000.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F, 2.5F)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of().strength(2.5F, 2.5F)));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
