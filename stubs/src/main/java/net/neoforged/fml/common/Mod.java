// Plain stand-in for NeoForge's Mod, written from this mod's calls.
package net.neoforged.fml.common;

public @interface Mod {}
