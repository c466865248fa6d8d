// Plain stand-in for Minecraft 1.21.1's Minecraft, written from this mod's calls.
package net.minecraft.client;

public class Minecraft {}
