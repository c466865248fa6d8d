// Plain stand-in for Minecraft 1.21.1's ContainerLevelAccess, written from this mod's calls.
package net.minecraft.world.inventory;

public interface ContainerLevelAccess {}
