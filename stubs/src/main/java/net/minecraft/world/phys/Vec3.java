// Plain stand-in for Minecraft 1.21.1's Vec3, written from this mod's calls.
package net.minecraft.world.phys;

public class Vec3 {}
