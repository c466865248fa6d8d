// Plain stand-in for Minecraft 1.21.1's ClientboundLevelParticlesPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class ClientboundLevelParticlesPacket {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelParticlesPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> p.write(buf), ClientboundLevelParticlesPacket::read);

    private final ParticleOptions particle;
    private final boolean overrideLimiter;
    private final double x, y, z;
    private final float xDist, yDist, zDist, maxSpeed;
    private final int count;

    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
            float xDist, float yDist, float zDist, float maxSpeed, int count) {
        this.particle = particle; this.overrideLimiter = overrideLimiter;
        this.x = x; this.y = y; this.z = z;
        this.xDist = xDist; this.yDist = yDist; this.zDist = zDist; this.maxSpeed = maxSpeed; this.count = count;
    }

    private static ClientboundLevelParticlesPacket read(RegistryFriendlyByteBuf buf) {
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(buf.readResourceLocation());
        ParticleOptions particle = type.streamCodec().decode(buf);
        return new ClientboundLevelParticlesPacket(particle, buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The type goes out as its id text here, where Minecraft writes the particle type's
        // numeric registry id, so these bytes do not match the game's own packet.
        buf.writeResourceLocation(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType()));
        writeOptions(buf, particle.getType(), particle);
        buf.writeBoolean(overrideLimiter).writeDouble(x).writeDouble(y).writeDouble(z)
                .writeFloat(xDist).writeFloat(yDist).writeFloat(zDist).writeFloat(maxSpeed).writeInt(count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ParticleOptions> void writeOptions(RegistryFriendlyByteBuf buf, ParticleType<T> type, ParticleOptions options) {
        type.streamCodec().encode(buf, (T) options);
    }

    public ParticleOptions getParticle() { return particle; }
    public boolean isOverrideLimiter() { return overrideLimiter; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getXDist() { return xDist; }
    public float getYDist() { return yDist; }
    public float getZDist() { return zDist; }
    public float getMaxSpeed() { return maxSpeed; }
    public int getCount() { return count; }
}
