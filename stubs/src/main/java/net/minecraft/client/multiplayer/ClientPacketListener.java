// Plain stand-in for Minecraft 1.21.1's ClientPacketListener, written from this mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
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

    public void handleSoundEvent(ClientboundSoundPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level.playSeededSound(minecraft.player, packet.getX(), packet.getY(), packet.getZ(), packet.getSound(), packet.getSource(),
                packet.getVolume(), packet.getPitch(), packet.getSeed());
    }

    public void handleSoundEntityEvent(ClientboundSoundEntityPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.level.getEntity(packet.getId());
        if (entity != null) minecraft.level.playSeededSound(minecraft.player, entity, packet.getSound(), packet.getSource(), packet.getVolume(), packet.getPitch(), packet.getSeed());
    }

    // A count of 0 is one particle moving by the spread times the speed; otherwise each one is spread and sped at random.
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        ClientLevel level = getLevel();
        if (packet.getCount() == 0) {
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(), packet.getX(), packet.getY(), packet.getZ(),
                    packet.getMaxSpeed() * packet.getXDist(), packet.getMaxSpeed() * packet.getYDist(), packet.getMaxSpeed() * packet.getZDist());
        }
        for (int i = 0; i < packet.getCount(); i++) {
            level.addParticle(packet.getParticle(), packet.isOverrideLimiter(), packet.getX() + level.random.nextGaussian() * packet.getXDist(),
                    packet.getY() + level.random.nextGaussian() * packet.getYDist(), packet.getZ() + level.random.nextGaussian() * packet.getZDist(),
                    level.random.nextGaussian() * packet.getMaxSpeed(), level.random.nextGaussian() * packet.getMaxSpeed(), level.random.nextGaussian() * packet.getMaxSpeed());
        }
    }

    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        getLevel().levelEvent(null, packet.getType(), packet.getPos(), packet.getData());
    }
}
