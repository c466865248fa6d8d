// Plain stand-in for Minecraft 1.21.1's Mob, written from this mod's calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {}
