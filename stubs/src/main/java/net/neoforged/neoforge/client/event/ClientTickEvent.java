// Plain stand-in for NeoForge's ClientTickEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {}
