// Plain stand-in for NeoForge's IClientFluidTypeExtensions, written from this mod's calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientFluidTypeExtensions {}
