// Plain stand-in for Minecraft 1.21.1's Monster, written from this mod's calls.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {}
