// Plain stand-in for NeoForge's LevelTickEvent, written from this mod's calls.
package net.neoforged.neoforge.event.tick;

public abstract class LevelTickEvent extends net.neoforged.bus.api.Event {}
