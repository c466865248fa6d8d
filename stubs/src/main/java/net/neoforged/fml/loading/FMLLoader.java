// Plain stand-in for NeoForge's FMLLoader, written from this mod's calls.
package net.neoforged.fml.loading;

public final class FMLLoader {}
