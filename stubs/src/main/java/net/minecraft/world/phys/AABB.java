// Plain stand-in for Minecraft 1.21.1's AABB, written from this mod's calls.
package net.minecraft.world.phys;

public class AABB {}
