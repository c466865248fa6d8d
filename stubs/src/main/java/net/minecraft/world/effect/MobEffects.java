// Plain stand-in for Minecraft 1.21.1's MobEffects, written from this mod's calls.
package net.minecraft.world.effect;

public final class MobEffects {}
