// Plain stand-in for Minecraft 1.21.1's Blocks, written from this mod's calls.
package net.minecraft.world.level.block;

public final class Blocks {}
