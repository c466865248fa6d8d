/*
 * Spawns particles on the client in a dimension other than the current one, taken from a vanilla
 * particles packet that the server forwards with a dimension key. It does nothing when there is no
 * connection or the target client level is not loaded. Otherwise it switches the current world to
 * that level while the particles are added, so they appear in that dimension.
 */
package com.drarezo.fullimmersion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import qouteall.imm_ptl.core.ClientWorldLoader;

public final class PortalParticleClientHandler {
    /**
     * Client-side cap on particles spawned per forwarded packet, matching the cap the server
     * applies when it builds the packet.
     */
    private static final int MAX_FORWARDED_PARTICLES = 256;

    private PortalParticleClientHandler() {
    }

    public static void handle(ResourceKey<Level> dimension, ClientboundLevelParticlesPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return;
        }

        ClientLevel world = ClientWorldLoader.getOptionalWorld(dimension);
        if (world == null) {
            return;
        }

        ClientWorldLoader.withSwitchedWorld(world, () -> {
            // A count of zero spawns one particle at the exact position, using the spreads times
            // max speed as its velocity. For example, speed 0.5 and xDist 2 give an x velocity of
            // 1.0.
            if (packet.getCount() == 0) {
                world.addAlwaysVisibleParticle(
                        packet.getParticle(),
                        true,
                        packet.getX(),
                        packet.getY(),
                        packet.getZ(),
                        packet.getMaxSpeed() * packet.getXDist(),
                        packet.getMaxSpeed() * packet.getYDist(),
                        packet.getMaxSpeed() * packet.getZDist()
                );
                return;
            }

            RandomSource random = world.random;
            // A packet asking for 1000 particles spawns 256. Each one is offset by a Gaussian
            // sample times the matching spread and gets a Gaussian velocity scaled by max speed.
            int count = Math.min(packet.getCount(), MAX_FORWARDED_PARTICLES);
            for (int i = 0; i < count; i++) {
                world.addAlwaysVisibleParticle(
                        packet.getParticle(),
                        true,
                        packet.getX() + random.nextGaussian() * packet.getXDist(),
                        packet.getY() + random.nextGaussian() * packet.getYDist(),
                        packet.getZ() + random.nextGaussian() * packet.getZDist(),
                        random.nextGaussian() * packet.getMaxSpeed(),
                        random.nextGaussian() * packet.getMaxSpeed(),
                        random.nextGaussian() * packet.getMaxSpeed()
                );
            }
        });
    }
}
