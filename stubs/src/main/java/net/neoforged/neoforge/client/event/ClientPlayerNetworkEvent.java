// Plain stand-in for NeoForge's ClientPlayerNetworkEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {}
