// Plain stand-in for NeoForge's LivingEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity.living;

public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.EntityEvent {}
