// Plain stand-in for MixinSquared's MixinSquaredBootstrap, written from this mod's calls.
package com.bawnorton.mixinsquared;

public final class MixinSquaredBootstrap {
    private static boolean initialized;

    private MixinSquaredBootstrap() {}

    public static void init() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
