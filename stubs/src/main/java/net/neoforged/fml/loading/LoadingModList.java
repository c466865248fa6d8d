// Plain stand-in for NeoForge's LoadingModList, written from this mod's calls.
package net.neoforged.fml.loading;

import java.util.List;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private final List<ModFileInfo> modFiles;

    public LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) {
            if (file.modIds().contains(modId)) return file;
        }
        return null;
    }
}
