// Plain stand-in for Minecraft 1.21.1's Unit, written from this mod's calls.
package net.minecraft.util;

public enum Unit { INSTANCE }
