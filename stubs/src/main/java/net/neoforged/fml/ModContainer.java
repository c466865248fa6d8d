// Plain stand-in for NeoForge's ModContainer, written from this mod's calls.
package net.neoforged.fml;

public class ModContainer {}
