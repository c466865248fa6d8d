// Plain stand-in for NeoForge's CommonHooks, written from this mod's calls.
package net.neoforged.neoforge.common;

public final class CommonHooks {}
