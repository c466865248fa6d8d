package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import java.util.List;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.Test;

class ValkyrienSkiesCancellerTest {
    private static final String FRUSTUM = "net.minecraft.client.renderer.culling.Frustum",
            VS_MIXIN = "org.valkyrienskies.mod.mixin.feature.fix_frustum_dead_loop.MixinFrustum";

    // The plugin's load as Mixin runs it, with these mods in the loading list; answers how many cancellers it added.
    private static int loadWith(String... mods) {
        LoadingModList all = FMLLoader.getLoadingModList();
        int before = MixinCancellerRegistrar.getCancellers().size();
        try {
            FMLLoader.setup(FMLLoader.getDist(), new LoadingModList(List.of(new ModFileInfo("", List.of(mods)))));
            new FullImmersionMixinPlugin().onLoad("com.drarezo.fullimmersion.mixin");
        } finally {
            FMLLoader.setup(FMLLoader.getDist(), all);
        }
        return MixinCancellerRegistrar.getCancellers().size() - before;
    }

    @Test
    void withBothModsTheFrustumMixinIsCancelledOnlyWhenFrustumIsItsOnlyTarget() {
        assertEquals(List.of(0, 0), List.of(loadWith(FullImmersion.MOD_ID, "immersive_portals_core"), loadWith(FullImmersion.MOD_ID, "valkyrienskies")));
        assertEquals(1, loadWith(FullImmersion.MOD_ID, "valkyrienskies", "immersive_portals_core"));
        List<?> cancellers = MixinCancellerRegistrar.getCancellers();
        assertInstanceOf(ValkyrienSkiesFrustumMixinCanceller.class, cancellers.get(cancellers.size() - 1));
        assertEquals(List.of(true, false, false, false), List.of(MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM, "net.minecraft.client.Camera"), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of("net.minecraft.client.Camera"), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM), "org.valkyrienskies.mod.mixin.MixinOther")));
    }
}
