// Plain stand-in for Minecraft 1.21.1's HitResult, written from this mod's calls.
package net.minecraft.world.phys;

public abstract class HitResult {}
