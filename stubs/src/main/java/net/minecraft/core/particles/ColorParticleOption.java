// Plain stand-in for Minecraft 1.21.1's ColorParticleOption, written from this mod's calls.
package net.minecraft.core.particles;

public class ColorParticleOption implements net.minecraft.core.particles.ParticleOptions {}
