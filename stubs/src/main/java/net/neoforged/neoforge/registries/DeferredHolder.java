// Plain stand-in for NeoForge's DeferredHolder, written from this mod's calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<R, T extends R> {}
