// Plain stand-in for MixinSquared's MixinCancellerRegistrar, written from this mod's calls.
package com.bawnorton.mixinsquared.canceller;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;
import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.ArrayList;
import java.util.List;

public final class MixinCancellerRegistrar {
    private static final List<MixinCanceller> CANCELLERS = new ArrayList<>();

    private MixinCancellerRegistrar() {}

    public static void register(MixinCanceller canceller) {
        if (!MixinSquaredBootstrap.isInitialized()) {
            throw new IllegalStateException("MixinSquared is not initialized");
        }
        CANCELLERS.add(canceller);
    }

    public static List<MixinCanceller> getCancellers() {
        return List.copyOf(CANCELLERS);
    }

    public static boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        return CANCELLERS.stream().anyMatch(c -> c.shouldCancel(targetClassNames, mixinClassName));
    }
}
