// Plain stand-in for NeoForge's ModConfigSpec, written from this mod's calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {}
