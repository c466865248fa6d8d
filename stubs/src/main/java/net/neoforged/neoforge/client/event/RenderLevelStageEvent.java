// Plain stand-in for NeoForge's RenderLevelStageEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {}
