// Plain stand-in for Minecraft 1.21.1's CustomPacketPayload, written from this mod's calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {}
