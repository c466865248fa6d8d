// Plain stand-in for Minecraft 1.21.1's ServerGamePacketListenerImpl, written from this mod's calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl extends net.minecraft.server.network.ServerCommonPacketListenerImpl {}
