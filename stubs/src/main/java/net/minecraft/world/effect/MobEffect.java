// Plain stand-in for Minecraft 1.21.1's MobEffect, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffect {}
