// Plain stand-in for NeoForge's LivingIncomingDamageEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent implements net.neoforged.bus.api.ICancellableEvent {}
