// Plain stand-in for Minecraft 1.21.1's Abilities, written from this mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
