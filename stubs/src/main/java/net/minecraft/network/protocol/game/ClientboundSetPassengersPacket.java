// Plain stand-in for Minecraft 1.21.1's ClientboundSetPassengersPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

// A vehicle's id and the ids of its passengers as they are now.
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        this.passengers = vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray();
    }

    public int getVehicle() { return vehicle; }
    public int[] getPassengers() { return passengers; }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleSetEntityPassengersPacket(this); }
}
