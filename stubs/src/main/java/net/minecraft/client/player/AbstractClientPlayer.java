// Plain stand-in for Minecraft 1.21.1's AbstractClientPlayer, written from this mod's calls.
package net.minecraft.client.player;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {}
