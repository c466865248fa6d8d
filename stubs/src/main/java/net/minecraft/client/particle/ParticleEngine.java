// Plain stand-in for Minecraft 1.21.1's ParticleEngine, written from this mod's calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public final List<Spawned> particles = new ArrayList<>();

    /**
     * Only records the request; the game builds a particle from its type's provider and returns
     * it.
     */
    public void createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        particles.add(new Spawned(Minecraft.getInstance().level, options, x, y, z, xd, yd, zd));
    }

    public record Spawned(ClientLevel level, ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {}
}
