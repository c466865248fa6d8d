// Plain stand-in for Minecraft 1.21.1's MinecraftServer, written from this mod's calls.
package net.minecraft.server;

public class MinecraftServer {}
