// Plain stand-in for NeoForge's LivingKnockBackEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingKnockBackEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {}
