// Plain stand-in for Minecraft 1.21.1's SoundEvents, written from this mod's calls.
package net.minecraft.sounds;

public final class SoundEvents {}
