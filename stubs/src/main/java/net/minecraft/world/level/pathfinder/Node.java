// Plain stand-in for Minecraft 1.21.1's Node, written from this mod's calls.
package net.minecraft.world.level.pathfinder;

public class Node {}
