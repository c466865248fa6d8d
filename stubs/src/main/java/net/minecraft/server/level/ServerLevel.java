// Plain stand-in for Minecraft 1.21.1's ServerLevel, written from this mod's calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level {}
