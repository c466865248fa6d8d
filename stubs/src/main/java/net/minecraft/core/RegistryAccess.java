// Plain stand-in for Minecraft 1.21.1's RegistryAccess, written from this mod's calls.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
