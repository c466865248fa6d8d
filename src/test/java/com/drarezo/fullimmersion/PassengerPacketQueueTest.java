package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class PassengerPacketQueueTest extends HostTest {
    // Client-only entities, made now (with their ids) and added to the client's level later.
    private static Entity[] made(int count) {
        Entity[] entities = new Entity[count];
        for (int i = 0; i < count; i++) entities[i] = EntityType.ARMOR_STAND.create(Host.clientLevel(Level.OVERWORLD));
        return entities;
    }

    private static void arrive(Entity... entities) {
        for (Entity e : entities) Host.clientLevel(Level.OVERWORLD).addFreshEntity(e);
    }

    private static void receive(Entity vehicle, Entity... passengers) {
        int[] ids = new int[passengers.length];
        for (int i = 0; i < ids.length; i++) ids[i] = passengers[i].getId();
        Minecraft.getInstance().getConnection().handleSetEntityPassengersPacket(new ClientboundSetPassengersPacket(vehicle.getId(), ids));
    }

    @Test
    void passengersOfEntitiesNotYetOnTheClientAreHeldUntilTheyArrive() {
        Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Entity[] e = made(3);
        arrive(e[0]);
        receive(e[0], e[1], e[2]);
        assertEquals(List.of(), e[0].getPassengers());
        arrive(e[1]);
        Host.tick(1);
        assertEquals(List.of(), e[0].getPassengers());
        arrive(e[2]);
        Host.tick(1);
        assertEquals(List.of(e[1], e[2]), e[0].getPassengers());
    }

    @Test
    void aHeldPacketIsReplacedByANewerOneAndDroppedAfter200TicksOrALevelChange() {
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Entity[] v = made(4), p = made(5);
        arrive(v);
        receive(v[0], p[0]);
        receive(v[0], p[1]);
        arrive(p[0]);
        Host.tick(1);
        assertEquals(List.of(), v[0].getPassengers());
        arrive(p[1]);
        Host.tick(1);
        assertEquals(List.of(p[1]), v[0].getPassengers());

        receive(v[1], p[2]);
        Host.tick(1);
        receive(v[2], p[3]);
        // v[1]'s packet has now waited 200 ticks and is dropped; v[2]'s waited 199 and is kept.
        Host.tick(199);
        arrive(p[2], p[3]);
        Host.tick(1);
        assertEquals(List.of(List.of(), List.of(p[3])), List.of(v[1].getPassengers(), v[2].getPassengers()));

        receive(v[3], p[4]);
        Host.movePlayer(player, Level.NETHER, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.tick(1);
        Host.movePlayer(player, Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        arrive(p[4]);
        Host.tick(1);
        assertEquals(List.of(), v[3].getPassengers());
    }
}
