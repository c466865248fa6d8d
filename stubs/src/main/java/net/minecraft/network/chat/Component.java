// Plain stand-in for Minecraft 1.21.1's Component, written from this mod's calls.
package net.minecraft.network.chat;

public interface Component {}
