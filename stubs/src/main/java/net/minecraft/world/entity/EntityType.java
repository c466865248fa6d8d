// Plain stand-in for Minecraft 1.21.1's EntityType, written from this mod's calls.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {}
