// Plain stand-in for NeoForge's EntityLeaveLevelEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends net.neoforged.neoforge.event.entity.EntityEvent {}
