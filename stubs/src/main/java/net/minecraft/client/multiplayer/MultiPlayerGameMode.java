// Plain stand-in for Minecraft 1.21.1's MultiPlayerGameMode, written from this mod's calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {}
