// Plain stand-in for NeoForge's BlockEvent, written from this mod's calls.
package net.neoforged.neoforge.event.level;

public abstract class BlockEvent extends net.neoforged.bus.api.Event {}
