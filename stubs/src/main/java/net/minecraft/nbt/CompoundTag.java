// Plain stand-in for Minecraft 1.21.1's CompoundTag, written from this mod's calls.
package net.minecraft.nbt;

public class CompoundTag {}
