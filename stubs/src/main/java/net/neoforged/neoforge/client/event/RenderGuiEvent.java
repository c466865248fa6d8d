// Plain stand-in for NeoForge's RenderGuiEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {}
