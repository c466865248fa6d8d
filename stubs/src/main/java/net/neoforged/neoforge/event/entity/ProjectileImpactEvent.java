// Plain stand-in for NeoForge's ProjectileImpactEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent extends net.neoforged.neoforge.event.entity.EntityEvent implements net.neoforged.bus.api.ICancellableEvent {}
