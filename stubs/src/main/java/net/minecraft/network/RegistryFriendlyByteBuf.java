// Plain stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf, written from this mod's calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {}
