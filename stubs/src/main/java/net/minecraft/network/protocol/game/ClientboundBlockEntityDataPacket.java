// Plain stand-in for Minecraft 1.21.1's ClientboundBlockEntityDataPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {}
