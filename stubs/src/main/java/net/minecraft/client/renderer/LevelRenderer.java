// Plain stand-in for Minecraft 1.21.1's LevelRenderer, written from this mod's calls.
package net.minecraft.client.renderer;

public class LevelRenderer {}
