// Plain stand-in for NeoForge's PlayerEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {}
