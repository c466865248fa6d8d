// Plain stand-in for Minecraft 1.21.1's LivingEntity, written from this mod's calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {}
