// Plain stand-in for Minecraft 1.21.1's HolderLookup, written from this mod's calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
