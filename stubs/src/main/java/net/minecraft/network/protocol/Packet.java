// Plain stand-in for Minecraft 1.21.1's Packet, written from this mod's calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

// A packet hands itself to the matching method of the listener that received it.
public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
