// Plain stand-in for Minecraft 1.21.1's AbstractSkeleton, written from this mod's calls.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {}
