// Plain stand-in for Minecraft 1.21.1's ClientPacketListener, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public ClientLevel getLevel() {
        return Minecraft.getInstance().level;
    }

    public void tick() {
    }

    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        ClientLevel level = getLevel();
        Entity vehicle = level == null ? null : level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : packet.getPassengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }
}
