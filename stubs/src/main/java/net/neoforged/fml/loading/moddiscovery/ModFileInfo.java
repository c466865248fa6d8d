// Plain stand-in for NeoForge's ModFileInfo, written from this mod's calls.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

public record ModFileInfo(String file, List<String> modIds) {}
