// Plain stand-in for Minecraft 1.21.1's ClientLevel, written from this mod's calls.
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {}
