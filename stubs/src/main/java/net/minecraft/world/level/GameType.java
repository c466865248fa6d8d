// Plain stand-in for Minecraft 1.21.1's GameType, written from this mod's calls.
package net.minecraft.world.level;

public enum GameType {
    ;
}
