// Plain stand-in for Minecraft 1.21.1's ParticleTypes, written from this mod's calls.
package net.minecraft.core.particles;

public final class ParticleTypes {}
