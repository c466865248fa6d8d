/*
 * Mod entry point. Its constructor wires the mod-bus listeners, registry content and the common
 * config, then subscribes the compatibility classes' static handlers to the game event bus. Common
 * setup later applies the performance defaults on the main thread.
 */
package com.drarezo.fullimmersion;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(FullImmersion.MOD_ID)
public final class FullImmersion {
    public static final String MOD_ID = "immersive_portals_full_immersion";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public FullImmersion(IEventBus modBus, ModContainer modContainer) {
        modBus.addListener(this::commonSetup);
        modBus.addListener(FullImmersionNetwork::register);
        FullImmersionContent.register(modBus);
        // The config is of COMMON type, so FullImmersionConfig values can be read only after the
        // common file has loaded.
        modContainer.registerConfig(ModConfig.Type.COMMON, FullImmersionConfig.SPEC);
        // Registering a Class subscribes its static @SubscribeEvent methods.
        // CreatePortalRenderCompatibility is absent here because its @EventBusSubscriber
        // annotation registers it for the client.
        NeoForge.EVENT_BUS.register(PortalProjectileCompatibility.class);
        NeoForge.EVENT_BUS.register(CrossPortalCombatMemory.class);
        NeoForge.EVENT_BUS.register(MobPortalAwareness.class);
        NeoForge.EVENT_BUS.register(PortalExplosionCompatibility.class);
        NeoForge.EVENT_BUS.register(ArsNouveauCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalGazeCompatibility.class);
        NeoForge.EVENT_BUS.register(CarryOnPortalCompatibility.class);
        NeoForge.EVENT_BUS.register(ContainerPortalCompatibility.class);
        NeoForge.EVENT_BUS.register(MountedPortalCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalFluidCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalBucketCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalParticleCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalSoundCompatibility.class);
        NeoForge.EVENT_BUS.register(PortalChunkDiagnostics.class);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers applyDefaults to the main thread, because common setup handlers can
        // run in parallel with other mods.
        event.enqueueWork(FullImmersionPerformance::applyDefaults);
    }
}
