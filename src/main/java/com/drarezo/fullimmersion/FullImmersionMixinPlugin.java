/*
 * A mixin config plugin that decides, for each mixin, whether to apply it, based on the class-name
 * suffix and on which mods are in the loading mod list. It also bootstraps MixinSquared when the
 * config loads.
 */
package com.drarezo.fullimmersion;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class FullImmersionMixinPlugin implements IMixinConfigPlugin {
    /**
     * Uses FMLLoader's loading mod list because mixins are decided before the regular ModList is
     * available.
     */
    private static boolean loaded(String modId) {
        return FMLLoader.getLoadingModList().getModFileById(modId) != null;
    }

    @Override public boolean shouldApplyMixin(String target, String mixin) {
        // These two glow mixins are skipped whatever mods are present.
        if (mixin.endsWith("LevelRendererPortalGlowMixin") || mixin.endsWith("PortalRendererGlowCompositeMixin")) {
            return false;
        }
        // The keepalive mixin applies only when the connectivity mod is absent.
        if (mixin.endsWith("ServerGamePacketListenerKeepAliveMixin")) {
            return !loaded("connectivity");
        }
        if (mixin.endsWith("MethodTouchPortalMixin")) {
            return loaded("ars_nouveau");
        }
        if (mixin.endsWith("MethodRayPortalMixin")) {
            // Needs both mods, so with Ars Nouveau alone this mixin is skipped while
            // MethodTouchPortalMixin still applies.
            return loaded("ars_nouveau") && loaded("not_enough_glyphs");
        }
        if (mixin.endsWith("JadeRayTracingMixin")) {
            return loaded("jade");
        }
        // Any mixin not matched above is applied unconditionally.
        return true;
    }
    @Override public void onLoad(String mixinPackage) {
        // MixinSquared is initialised before any canceller registration, and the frustum canceller
        // is added only when both Valkyrien Skies and Immersive Portals core are loaded.
        MixinSquaredBootstrap.init();
        if (loaded("valkyrienskies") && loaded("immersive_portals_core")) {
            MixinCancellerRegistrar.register(new ValkyrienSkiesFrustumMixinCanceller());
        }
    }
    /**
     * A null refmap config keeps the default refmap, and a null from getMixins adds no mixins
     * beyond the config file's own list.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
}
