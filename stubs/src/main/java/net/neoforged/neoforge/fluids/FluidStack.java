// Plain stand-in for NeoForge's FluidStack, written from this mod's calls.
package net.neoforged.neoforge.fluids;

public final class FluidStack {}
