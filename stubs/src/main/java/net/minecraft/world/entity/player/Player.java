// Plain stand-in for Minecraft 1.21.1's Player, written from this mod's calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {}
