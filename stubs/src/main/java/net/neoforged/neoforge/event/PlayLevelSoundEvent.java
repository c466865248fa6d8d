// Plain stand-in for NeoForge's PlayLevelSoundEvent, written from this mod's calls.
package net.neoforged.neoforge.event;

public abstract class PlayLevelSoundEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {}
