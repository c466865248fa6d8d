// Plain stand-in for Minecraft 1.21.1's PacketListener, written from this mod's calls.
package net.minecraft.network;

// What handles the packets that reach one end of a connection.
public interface PacketListener {
}
