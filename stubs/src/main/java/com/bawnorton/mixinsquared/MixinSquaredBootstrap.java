// Plain stand-in for MixinSquared's MixinSquaredBootstrap, written from this mod's calls.
package com.bawnorton.mixinsquared;

import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;

public final class MixinSquaredBootstrap {
    private static boolean initialized;

    private MixinSquaredBootstrap() {}

    // Hooks the cancellers into the running Mixin transformer, before it applies any mixin.
    public static void init() {
        if (initialized) return;
        initialized = true;
        if (MixinEnvironment.getDefaultEnvironment().getActiveTransformer() instanceof IMixinTransformer transformer) {
            ((Extensions) transformer.getExtensions()).add(MixinCancellerRegistrar.EXTENSION);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
