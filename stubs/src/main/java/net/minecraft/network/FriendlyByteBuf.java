// Plain stand-in for Minecraft 1.21.1's FriendlyByteBuf, written from this mod's calls.
package net.minecraft.network;

public class FriendlyByteBuf {}
