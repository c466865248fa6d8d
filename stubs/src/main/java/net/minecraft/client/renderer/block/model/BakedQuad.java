// Plain stand-in for Minecraft 1.21.1's BakedQuad, written from this mod's calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {}
