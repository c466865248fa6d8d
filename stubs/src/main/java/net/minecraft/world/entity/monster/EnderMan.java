// Plain stand-in for Minecraft 1.21.1's EnderMan, written from this mod's calls.
package net.minecraft.world.entity.monster;

public class EnderMan extends net.minecraft.world.entity.monster.Monster {}
