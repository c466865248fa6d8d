// Plain stand-in for NeoForge's FMLLoader, written from this mod's calls.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist = Dist.DEDICATED_SERVER;
    private static LoadingModList loadingModList = new LoadingModList(List.of());

    private FMLLoader() {}

    /**
     * setup is this stub's own; NeoForge fills these while loading.
     */
    public static void setup(Dist side, LoadingModList mods) {
        dist = side;
        loadingModList = mods;
    }

    public static Dist getDist() {
        return dist;
    }

    public static LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
