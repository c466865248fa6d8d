// Plain stand-in for Minecraft 1.21.1's ColorParticleOption, written from this mod's calls.
package net.minecraft.core.particles;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) { this.type = type; this.color = color; }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) { return new ColorParticleOption(type, color); }

    /**
     * Only the stream codec exists here; Minecraft's class also has a map codec for color.
     */
    static StreamCodec<RegistryFriendlyByteBuf, ColorParticleOption> codec(ParticleType<ColorParticleOption> type) {
        return StreamCodec.of((buf, option) -> buf.writeInt(option.color), buf -> new ColorParticleOption(type, buf.readInt()));
    }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
    public int getColor() { return color; }
}
