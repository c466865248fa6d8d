// Plain stand-in for Minecraft 1.21.1's SoundEvent, written from this mod's calls.
package net.minecraft.sounds;

public class SoundEvent {}
