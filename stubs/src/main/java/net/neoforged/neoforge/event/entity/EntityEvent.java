// Plain stand-in for NeoForge's EntityEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity;

public abstract class EntityEvent extends net.neoforged.bus.api.Event {}
