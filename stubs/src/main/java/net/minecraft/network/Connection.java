// Plain stand-in for Minecraft 1.21.1's Connection, written from this mod's calls.
package net.minecraft.network;

public class Connection {}
