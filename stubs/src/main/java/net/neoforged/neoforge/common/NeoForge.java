// Plain stand-in for NeoForge's NeoForge, written from this mod's calls.
package net.neoforged.neoforge.common;

public final class NeoForge {}
