// Plain stand-in for Minecraft 1.21.1's Items, written from this mod's calls.
package net.minecraft.world.item;

public final class Items {}
