// Plain stand-in for Minecraft 1.21.1's Attributes, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {}
