// Plain stand-in for NeoForge's IPayloadContext, written from this mod's calls.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {}
