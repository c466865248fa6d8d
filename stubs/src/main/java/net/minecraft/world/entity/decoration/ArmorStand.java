// Plain stand-in for Minecraft 1.21.1's ArmorStand, written from this mod's calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {}
