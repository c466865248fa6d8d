package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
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

    private static ArmorStand vehicle(double x) {
        return Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(x, 64, 4));
    }

    // A passenger made but not yet added: the vehicle's next passengers packet names an entity the client lacks.
    private static ArmorStand absentRider(Entity vehicle) {
        ArmorStand rider = EntityType.ARMOR_STAND.create(Host.level(Level.OVERWORLD));
        rider.startRiding(vehicle, true);
        return rider;
    }

    private static List<Entity> seatedOnClient(Entity vehicle, Entity... riders) {
        for (Entity rider : riders) Host.level(Level.OVERWORLD).addFreshEntity(rider);
        Host.tick(1);
        return Host.onClient(vehicle).getPassengers();
    }

    @Test
    void aHeldPacketGivesWayToANewerOneAndIsDroppedAfter200TicksOrOnALevelChange() {
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        ArmorStand vehicle = vehicle(4);
        ArmorStand first = absentRider(vehicle);
        Host.tick(1);
        first.stopRiding();
        ArmorStand second = absentRider(vehicle);
        Host.tick(1);
        assertEquals(List.of(), seatedOnClient(vehicle, first));
        List<Entity> seated = seatedOnClient(vehicle, second);
        assertEquals(List.of(Host.onClient(second)), seated);
        // A newer packet that applies at once (the rider got off before it was added) drops the held one too.
        ArmorStand emptied = vehicle(12), gone = absentRider(emptied);
        Host.tick(1);
        gone.stopRiding();
        Host.tick(1);
        assertEquals(List.of(), seatedOnClient(emptied, gone));

        // The tick a packet arrives counts as its first failed one: a passenger 200 ticks after its packet is too late, 199 is not.
        ArmorStand late = vehicle(6), inTime = vehicle(8), lateRider = absentRider(late);
        Host.tick(1);
        ArmorStand inTimeRider = absentRider(inTime);
        Host.tick(199);
        assertEquals(List.of(), seatedOnClient(late, lateRider, inTimeRider));
        assertEquals(List.of(Host.onClient(inTimeRider)), Host.onClient(inTime).getPassengers());

        ArmorStand left = vehicle(10), leftRider = absentRider(left);
        Host.tick(1);
        Host.movePlayer(player, Level.NETHER, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.tick(1);
        Host.movePlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.tick(1);
        assertEquals(List.of(), seatedOnClient(left, leftRider));
    }
}
