// Plain stand-in for Minecraft 1.21.1's AbstractContainerMenu, written from this mod's calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {}
