// Plain stand-in for NeoForge's EventHooks, written from this mod's calls.
package net.neoforged.neoforge.event;

public final class EventHooks {}
