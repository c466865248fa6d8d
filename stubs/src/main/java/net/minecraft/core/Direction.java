// Plain stand-in for Minecraft 1.21.1's Direction, written from this mod's calls.
package net.minecraft.core;

public enum Direction {
    ;
}
