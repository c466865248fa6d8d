// Plain stand-in for NeoForge's EntityTickEvent, written from this mod's calls.
package net.neoforged.neoforge.event.tick;

public abstract class EntityTickEvent extends net.neoforged.neoforge.event.entity.EntityEvent {}
