// Plain stand-in for NeoForge's InputEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {}
