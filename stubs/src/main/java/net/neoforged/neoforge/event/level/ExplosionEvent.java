// Plain stand-in for NeoForge's ExplosionEvent, written from this mod's calls.
package net.neoforged.neoforge.event.level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {}
