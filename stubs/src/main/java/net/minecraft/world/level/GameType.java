// Plain stand-in for Minecraft 1.21.1's GameType, written from this mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
}
