// Plain stand-in for Minecraft 1.21.1's SimpleParticleType, written from this mod's calls.
package net.minecraft.core.particles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

// A particle without options is its own options value.
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> codec = StreamCodec.unit(this);


    @Override public SimpleParticleType getType() { return this; }
    @Override public StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() { return codec; }
}
