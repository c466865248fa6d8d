// Plain stand-in for NeoForge's PlayerTickEvent, written from this mod's calls.
package net.neoforged.neoforge.event.tick;

public abstract class PlayerTickEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {}
