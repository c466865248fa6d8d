// Plain stand-in for NeoForge's EntityJoinLevelEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {}
