// Plain stand-in for Minecraft 1.21.1's MobEffectInstance, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffectInstance {}
