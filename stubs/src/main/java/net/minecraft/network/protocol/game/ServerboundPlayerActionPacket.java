// Plain stand-in for Minecraft 1.21.1's ServerboundPlayerActionPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {}
