// Plain stand-in for Minecraft 1.21.1's ServerConnectionListener, written from this mod's calls.
package net.minecraft.server.network;

public class ServerConnectionListener {}
