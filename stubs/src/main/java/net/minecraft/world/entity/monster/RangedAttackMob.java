// Plain stand-in for Minecraft 1.21.1's RangedAttackMob, written from this mod's calls.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {}
