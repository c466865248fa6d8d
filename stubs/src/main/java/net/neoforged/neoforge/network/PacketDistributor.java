// Plain stand-in for NeoForge's PacketDistributor, written from this mod's calls.
package net.neoforged.neoforge.network;

public final class PacketDistributor {}
