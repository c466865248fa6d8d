// Plain stand-in for NeoForge's LevelEvent, written from this mod's calls.
package net.neoforged.neoforge.event.level;

public abstract class LevelEvent extends net.neoforged.bus.api.Event {}
