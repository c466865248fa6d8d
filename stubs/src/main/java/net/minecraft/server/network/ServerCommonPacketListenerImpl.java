// Plain stand-in for Minecraft 1.21.1's ServerCommonPacketListenerImpl, written from this mod's calls.
package net.minecraft.server.network;

public abstract class ServerCommonPacketListenerImpl {}
