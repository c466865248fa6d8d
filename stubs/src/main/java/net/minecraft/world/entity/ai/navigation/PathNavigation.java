// Plain stand-in for Minecraft 1.21.1's PathNavigation, written from this mod's calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {}
