// Plain stand-in for Minecraft 1.21.1's Fluids, written from this mod's calls.
package net.minecraft.world.level.material;

public final class Fluids {}
