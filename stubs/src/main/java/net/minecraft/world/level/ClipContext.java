// Plain stand-in for Minecraft 1.21.1's ClipContext, written from this mod's calls.
package net.minecraft.world.level;

public class ClipContext {}
