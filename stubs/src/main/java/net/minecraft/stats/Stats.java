// Plain stand-in for Minecraft 1.21.1's Stats, written from this mod's calls.
package net.minecraft.stats;

public final class Stats {}
