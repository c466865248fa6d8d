// Plain stand-in for Minecraft 1.21.1's Mth, written from this mod's calls.
package net.minecraft.util;

public final class Mth {}
