// Plain stand-in for Minecraft 1.21.1's Screen, written from this mod's calls.
package net.minecraft.client.gui.screens;

public class Screen {}
