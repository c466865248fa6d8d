// Plain stand-in for Minecraft 1.21.1's ServerPlayer, written from this mod's calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {}
