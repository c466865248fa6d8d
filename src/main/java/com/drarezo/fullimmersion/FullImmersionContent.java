/*
 * Declares the mod's two fluid-portal blocks and the proxy block's entity type through deferred
 * registers, which create the objects only when the registry events fire. The register method
 * attaches both registers to the mod bus, and the FullImmersion constructor calls it.
 */
package com.drarezo.fullimmersion;

import com.drarezo.fullimmersion.fluid.PortalFluidBarrierBlock;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlock;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FullImmersionContent {
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, FullImmersion.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, FullImmersion.MOD_ID);

    /**
     * air() makes the proxy behave as air. A destroy time of -1 makes it unbreakable, and the very
     * high blast resistance keeps explosions from removing it.
     */
    public static final DeferredHolder<Block, Block> PORTAL_FLUID_PROXY = BLOCKS.register(
            "portal_fluid_proxy",
            () -> new PortalFluidProxyBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .noCollission()
                    .noOcclusion()
                    .air()
                    .strength(-1.0F, 3_600_000.0F))
    );
    /**
     * Same properties as the proxy except that it is not marked as air.
     */
    public static final DeferredHolder<Block, Block> PORTAL_FLUID_BARRIER = BLOCKS.register(
            "portal_fluid_barrier",
            () -> new PortalFluidBarrierBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.NONE)
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F))
    );
    /**
     * The supplier runs during block entity type registration, after blocks exist, so
     * PORTAL_FLUID_PROXY.get() resolves. build(null) attaches no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PortalFluidProxyBlockEntity>>
            PORTAL_FLUID_PROXY_ENTITY = BLOCK_ENTITIES.register(
            "portal_fluid_proxy",
            () -> BlockEntityType.Builder.of(
                    PortalFluidProxyBlockEntity::new,
                    PORTAL_FLUID_PROXY.get()
            ).build(null)
    );

    private FullImmersionContent() {
    }

    public static void register(IEventBus bus) {
        // Both registers must be attached to the mod bus during mod construction; otherwise the
        // holders never resolve.
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
