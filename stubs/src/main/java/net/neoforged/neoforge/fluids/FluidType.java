// Plain stand-in for NeoForge's FluidType, written from this mod's calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static final int BUCKET_VOLUME = 1000;
}
