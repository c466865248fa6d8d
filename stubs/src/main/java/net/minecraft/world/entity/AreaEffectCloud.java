// Plain stand-in for Minecraft 1.21.1's AreaEffectCloud, written from this mod's calls.
package net.minecraft.world.entity;

public class AreaEffectCloud extends net.minecraft.world.entity.Entity {}
