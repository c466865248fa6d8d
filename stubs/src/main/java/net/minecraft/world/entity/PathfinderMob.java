// Plain stand-in for Minecraft 1.21.1's PathfinderMob, written from this mod's calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends net.minecraft.world.entity.Mob {}
