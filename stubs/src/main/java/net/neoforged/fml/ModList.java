// Plain stand-in for NeoForge's ModList, written from this mod's calls.
package net.neoforged.fml;

import net.neoforged.fml.loading.FMLLoader;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return FMLLoader.getLoadingModList().getModFileById(modId) != null;
    }
}
