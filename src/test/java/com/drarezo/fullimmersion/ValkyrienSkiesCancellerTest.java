/*
 * Checks that, with both Valkyrien Skies and Immersive Portals loaded, a MixinSquared canceller
 * keeps one Valkyrien Skies mixin off Frustum while the rest of its mixin config stays active. It
 * also checks the cancel rule directly: cancel only that mixin, and only when Frustum is its sole
 * target.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

class ValkyrienSkiesCancellerTest extends HostTest {
    private static final String FRUSTUM = "net.minecraft.client.renderer.culling.Frustum",
            VS_MIXIN = "org.valkyrienskies.mod.mixin.feature.fix_frustum_dead_loop.MixinFrustum";

    @Test
    void withBothModsLoadedValkyrienSkiesFrustumMixinIsNotAppliedWhenFrustumIsItsOnlyTarget() throws ClassNotFoundException {
        assertTrue(ModList.get().isLoaded("valkyrienskies") && ModList.get().isLoaded("immersive_portals_core"));
        // Valkyrien Skies' own mixin config is in and its frustum mixin prepared, yet Frustum loads without it (Mixin
        // records an applied mixin on the mixin's own class info).
        assertTrue(MixinEnvironment.getDefaultEnvironment().getMixinConfigs().contains("valkyrienskies.mixins.json"));
        // Loading Frustum makes Mixin apply, or skip, the mixins aimed at it.
        Class.forName(FRUSTUM);
        assertEquals(Set.of(), ClassInfo.fromCache(VS_MIXIN).getAppliedMixins());
        // Four cases: Frustum alone cancels. Frustum with Camera, Camera alone, or another
        // Valkyrien Skies mixin on Frustum are each kept.
        assertEquals(List.of(true, false, false, false), List.of(MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM, "net.minecraft.client.Camera"), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of("net.minecraft.client.Camera"), VS_MIXIN),
                MixinCancellerRegistrar.shouldCancel(List.of(FRUSTUM), "org.valkyrienskies.mod.mixin.MixinOther")));
    }
}
