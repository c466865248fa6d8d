// Plain stand-in for NeoForge's RegisterPayloadHandlersEvent, written from this mod's calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {}
