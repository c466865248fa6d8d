// Plain stand-in for NeoForge's ServerTickEvent, written from this mod's calls.
package net.neoforged.neoforge.event.tick;

public abstract class ServerTickEvent extends net.neoforged.bus.api.Event {}
