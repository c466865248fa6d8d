/*
 * Checks that a player riding a mob pushed through a nether-portal pair crosses with it, and that
 * with the sneak key held the mount crosses alone, leaving the player dismounted on this side.
 */
package com.drarezo.fullimmersion;

import static net.minecraft.world.level.Level.NETHER;
import static net.minecraft.world.level.Level.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class MountedPortalTravelTest extends HostTest {
    // The player mounts a zombie 0.7 before the portal (with the sneak key as given) and it is pushed through.
    static Zombie rideThrough(ServerPlayer player, boolean sneaking) {
        Host.movePlayer(player, OVERWORLD, new Vec3(8, 64, 11), 180, 0);
        // The key is set on the client's own player.
        Minecraft.getInstance().player.setShiftKeyDown(sneaking);
        Zombie mount = Host.spawn(EntityType.ZOMBIE, OVERWORLD, new Vec3(8, 64, 9.2));
        // No AI, so it moves only by the push below.
        mount.setNoAi(true);
        player.startRiding(mount);
        Host.tick(1);
        // 0.9 a tick towards -z: two ticks carry it 1.8, well past the portal.
        mount.setDeltaMovement(0, 0, -0.9);
        Host.tick(2);
        return mount;
    }

    @Test
    void aRiderCrossesWithItsMountUnlessSneaking() {
        ProjectilesThroughPortalTest.portalPair(0, Blocks.NETHER_PORTAL);
        ServerPlayer player = Host.addPlayer(OVERWORLD, new Vec3(8, 64, 11), 180, 0);
        Zombie mount = rideThrough(player, true);
        // The mount crossing is found through its replacement.
        assertSame(Host.level(NETHER), TransientEntityState.replacementFor(mount).level());
        assertSame(Host.level(OVERWORLD), player.level());
        assertFalse(player.isPassenger());
        // The same player is moved back to the overworld for the second ride.
        mount = rideThrough(player, false);
        Entity arrived = player.getVehicle();
        assertSame(Host.level(NETHER), player.level());
        // The vehicle it arrives on is the mount's replacement.
        assertEquals(arrived, TransientEntityState.replacementFor(mount));
        assertSame(Host.level(NETHER), arrived.level());
    }
}
