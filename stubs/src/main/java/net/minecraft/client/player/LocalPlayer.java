// Plain stand-in for Minecraft 1.21.1's LocalPlayer, written from this mod's calls.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {}
