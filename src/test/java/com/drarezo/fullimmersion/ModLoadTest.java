/*
 * Checks that the mod is wired into the host once loaded: its blocks, block entity, payload
 * directions and renderer are registered; every @SubscribeEvent handler of the listed classes is
 * both registered and reached by a post of its event class; common setup only lowers the loading
 * radius cap; edits to the common TOML file are read back within their ranges; and every mixin
 * applies, with the plugin choosing some by the mods present. Each test that changes shared state
 * (config values, the config file, the loading mod list) puts it back in a finally block, so later
 * tests start from the same setup.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarezo.fullimmersion.fluid.PortalFluidBarrierBlock;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlock;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.IWrapperListener;
import net.neoforged.bus.ListenerList;
import net.neoforged.bus.api.EventListener;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.Host;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.mixin.MixinHost;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.platform_specific.IPConfig;

class ModLoadTest extends HostTest {
    /**
     * Ids live in the mod's namespace, so "portal_fluid_proxy" is looked up as
     * MOD_ID:portal_fluid_proxy.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(FullImmersion.MOD_ID, path);
    }

    @Test
    void registersBlocksBlockEntityPayloadsAndRenderer() {
        assertInstanceOf(PortalFluidProxyBlock.class, BuiltInRegistries.BLOCK.get(id("portal_fluid_proxy")));
        assertInstanceOf(PortalFluidBarrierBlock.class, BuiltInRegistries.BLOCK.get(id("portal_fluid_barrier")));
        assertSame(FullImmersionContent.PORTAL_FLUID_PROXY_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id("portal_fluid_proxy")));
        // Maps each registered payload's path, namespace stripped, to its toServer flag; map
        // equality means exactly these seven are registered, and only attack and block_break go to
        // the server.
        assertEquals(Map.of("attack", true, "block_break", true, "particles", false, "sound", false, "level_event", false,
                "block_progress", false, "fluid_seam", false), HostLoader.payloads().stream()
                .collect(Collectors.toMap(p -> p.type().id().toString().replace(FullImmersion.MOD_ID + ":", ""), p -> p.toServer())));
        assertTrue(HostLoader.renderers().getBlockEntityRenderers().containsKey(FullImmersionContent.PORTAL_FLUID_PROXY_ENTITY.get()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachGameBusClassIsDispatchedItsEvents() throws ReflectiveOperationException {
        // getListenerList and listeners are private in EventBus, so both are fetched by reflection
        // and opened with setAccessible before use.
        Method listFor = EventBus.class.getDeclaredMethod("getListenerList", Class.class);
        Field byTarget = EventBus.class.getDeclaredField("listeners");
        listFor.setAccessible(true);
        byTarget.setAccessible(true);
        // Listeners grouped by the object they were registered from; the lookup below uses the
        // class itself as the key.
        Map<Object, List<EventListener>> registered = (Map<Object, List<EventListener>>) byTarget.get(NeoForge.EVENT_BUS);
        for (Class<?> type : List.of(PortalProjectileCompatibility.class, CrossPortalCombatMemory.class, MobPortalAwareness.class,
                PortalExplosionCompatibility.class, ArsNouveauCompatibility.class, PortalGazeCompatibility.class,
                CarryOnPortalCompatibility.class, ContainerPortalCompatibility.class, MountedPortalCompatibility.class,
                PortalFluidCompatibility.class, PortalBucketCompatibility.class, PortalParticleCompatibility.class,
                PortalSoundCompatibility.class, PortalChunkDiagnostics.class, PortalDespawnCompatibility.class, ClientAttackHandler.class)) {
            // getDeclaredMethods includes private methods; only the annotated ones are checked,
            // and each one's first parameter is taken as its event class.
            for (Method handler : type.getDeclaredMethods()) {
                if (!handler.isAnnotationPresent(SubscribeEvent.class)) continue;
                // The listeners a post of the handler's event class runs, wrapped or not.
                List<EventListener> dispatched = Arrays.asList(((ListenerList) listFor.invoke(NeoForge.EVENT_BUS, handler.getParameterTypes()[0])).getListeners());
                // Passes when a listener registered from this class names the handler (" name(" in
                // its toString) and that listener, or the one it wraps, is among those a post
                // would run.
                assertTrue(registered.getOrDefault(type, List.of()).stream().anyMatch(l -> l.toString().contains(" " + handler.getName() + "(")
                        && (dispatched.contains(l) || dispatched.contains(((IWrapperListener) l).getWithoutCheck()))), type.getSimpleName() + "." + handler.getName());
            }
        }
        // RegisterCommandsEvent reached it at server start: the command runs on the empty scene.
        assertEquals(List.of("Total loaded=0, immersivePortalTickets=0, activeEntityLoading=true"), Host.command("fullimmersion chunkreport"));
    }

    @Test
    void commonSetupLowersTheLoadingRadiusCapOnly() {
        // Default cap is 4, and both the Immersive Portals config and its IPGlobal copy hold 4
        // after common setup.
        assertEquals(4, FullImmersionConfig.PORTAL_CHUNK_LOADING_RADIUS_CAP.get());
        assertEquals(List.of(4, 4), List.of(IPConfig.getConfig().indirectLoadingRadiusCap, IPGlobal.indirectLoadingRadiusCap));
        try {
            // The chained assignment sets both copies to 2, under the cap of 4; applyDefaults must
            // leave 2 alone, since it only lowers.
            IPConfig.getConfig().indirectLoadingRadiusCap = IPGlobal.indirectLoadingRadiusCap = 2;
            FullImmersionPerformance.applyDefaults();
            assertEquals(List.of(2, 2), List.of(IPConfig.getConfig().indirectLoadingRadiusCap, IPGlobal.indirectLoadingRadiusCap));
        } finally {
            // Back to the 4 asserted at the start.
            IPConfig.getConfig().indirectLoadingRadiusCap = IPGlobal.indirectLoadingRadiusCap = 4;
        }
    }

    @Test
    void aValueChangedInTheConfigFileIsTaken() throws Exception {
        // The text is read first so the finally block can write back exactly what was there.
        Path file = Path.of("config", FullImmersion.MOD_ID + "-common.toml");
        String written = Files.readString(file);
        // The file carries each option's range in its comments, as written on load.
        assertTrue(written.contains("aiScanIntervalTicks = ") && written.contains("Range: 10 ~ 100"), written);
        try {
            // sync() makes load and save act directly on the file.
            CommentedFileConfig edited = CommentedFileConfig.builder(file).sync().build();
            edited.load();
            // 40 lies inside 10 ~ 100, so it comes back unchanged.
            edited.set("navigation.aiScanIntervalTicks", 40);
            // Out of their ranges (2 ~ 11 and 4 ~ 128): each goes to its nearest bound.
            edited.set("performance.spawnChunkRadius", 12);
            edited.set("navigation.aiPortalRange", 1.5);
            edited.save();
            HostLoader.reloadConfigs();
            // 12 comes back as 11 and 1.5 as 4.0, a double since aiPortalRange is one.
            assertEquals(List.of(40, 11, 4.0), List.of(FullImmersionConfig.AI_SCAN_INTERVAL.get(), FullImmersionConfig.SPAWN_CHUNK_RADIUS.get(),
                    FullImmersionConfig.AI_PORTAL_RANGE.get()));
        } finally {
            // Restoring the text and reloading returns every option to its value before the test.
            Files.writeString(file, written);
            HostLoader.reloadConfigs();
        }
    }

    @Test
    void everyMixinAppliesAndThePluginGatesByMod() {
        MixinHost.audit();
        // An empty failure list means no mixin failed to apply.
        assertEquals(List.of(), MixinHost.failures());
        LoadingModList all = FMLLoader.getLoadingModList();
        FullImmersionMixinPlugin plugin = new FullImmersionMixinPlugin();
        // Six mixins the plugin decides on by mod; only the mixin name matters here, so the target
        // is passed as "".
        List<String> gated = List.of("JadeRayTracingMixin", "MethodRayPortalMixin", "MethodTouchPortalMixin",
                "ServerGamePacketListenerKeepAliveMixin", "LevelRendererPortalGlowMixin", "PortalRendererGlowCompositeMixin");
        try {
            // With the full mod list the first four apply and the two glow mixins do not.
            assertEquals(List.of(true, true, true, true, false, false), gated.stream().map(m -> plugin.shouldApplyMixin("", m)).toList());
            // A mod list with one file holding only this mod, ars_nouveau and connectivity; after
            // it only MethodTouchPortalMixin applies.
            FMLLoader.setup(FMLLoader.getDist(), new LoadingModList(List.of(new ModFileInfo("", List.of(FullImmersion.MOD_ID, "ars_nouveau", "connectivity")))));
            assertEquals(List.of(false, false, true, false, false, false), gated.stream().map(m -> plugin.shouldApplyMixin("", m)).toList());
        } finally {
            // Puts back the real mod list so later tests see it.
            FMLLoader.setup(FMLLoader.getDist(), all);
        }
    }
}
