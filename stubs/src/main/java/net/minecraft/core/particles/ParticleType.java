// Plain stand-in for Minecraft 1.21.1's ParticleType, written from this mod's calls.
package net.minecraft.core.particles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public abstract class ParticleType<T extends ParticleOptions> {
    public abstract StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();
}
