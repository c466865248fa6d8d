// Plain stand-in for NeoForge's DeferredRegister, written from this mod's calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {}
