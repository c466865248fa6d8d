// Plain stand-in for NeoForge's ClientChatReceivedEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {}
