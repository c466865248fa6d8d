// Plain stand-in for Minecraft 1.21.1's Commands, written from this mod's calls.
package net.minecraft.commands;

public class Commands {}
