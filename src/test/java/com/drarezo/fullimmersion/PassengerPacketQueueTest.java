package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class PassengerPacketQueueTest extends HostTest {
    // The mount is made anew beyond the portal; its passengers packet reaches the client before the client's copy of it does.
    @Test
    void aPassengersPacketIsHeldUntilItsVehicleReachesTheClient() {
        ProjectilesThroughPortalTest.portalPair(0, Blocks.NETHER_PORTAL);
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(8, 64, 11), 180, 0);
        MountedPortalTravelTest.rideThrough(player, false);
        assertNotNull(Host.onClient(player.getVehicle()));
        assertSame(Host.onClient(player.getVehicle()), Minecraft.getInstance().player.getVehicle());
    }
}
