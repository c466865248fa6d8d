// Plain stand-in for Minecraft 1.21.1's Vec3i, written from this mod's calls.
package net.minecraft.core;

public class Vec3i {}
