// Plain stand-in for Minecraft 1.21.1's ClientboundSetPassengersPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetPassengersPacket {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(int vehicle, int[] passengers) { this.vehicle = vehicle; this.passengers = passengers.clone(); }

    public int getVehicle() { return vehicle; }
    public int[] getPassengers() { return passengers; }
}
