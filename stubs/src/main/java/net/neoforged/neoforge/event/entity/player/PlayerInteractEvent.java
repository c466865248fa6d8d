// Plain stand-in for NeoForge's PlayerInteractEvent, written from this mod's calls.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerInteractEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {}
