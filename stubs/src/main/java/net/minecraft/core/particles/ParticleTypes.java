// Plain stand-in for Minecraft 1.21.1's ParticleTypes, written from this mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Three types only, built without the overrideLimiter flag that Minecraft's particle type
     * constructors take.
     */
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType());
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType());
    public static final ParticleType<ColorParticleOption> ENTITY_EFFECT = register("entity_effect", new ParticleType<>() {
        private final StreamCodec<RegistryFriendlyByteBuf, ColorParticleOption> codec = ColorParticleOption.codec(this);
        @Override public StreamCodec<RegistryFriendlyByteBuf, ColorParticleOption> streamCodec() { return codec; }
    });

    private static <T extends ParticleType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
