// Plain stand-in for NeoForge's EntityRenderersEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {}
