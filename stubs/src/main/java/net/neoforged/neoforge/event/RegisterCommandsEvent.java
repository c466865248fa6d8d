// Plain stand-in for NeoForge's RegisterCommandsEvent, written from this mod's calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent extends net.neoforged.bus.api.Event {}
