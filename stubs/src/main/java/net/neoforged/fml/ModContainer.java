// Plain stand-in for NeoForge's ModContainer, written from this mod's calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Only listed here; NeoForge's config tracker also loads it from file.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
