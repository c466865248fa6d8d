// Plain stand-in for Minecraft 1.21.1's Entity, written from this mod's calls.
package net.minecraft.world.entity;

public abstract class Entity {}
