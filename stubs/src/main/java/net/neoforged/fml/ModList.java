// Plain stand-in for NeoForge's ModList, written from this mod's calls.
package net.neoforged.fml;

public class ModList {}
