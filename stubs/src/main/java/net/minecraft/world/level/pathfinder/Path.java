// Plain stand-in for Minecraft 1.21.1's Path, written from this mod's calls.
package net.minecraft.world.level.pathfinder;

public class Path {}
