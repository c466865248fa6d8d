// Plain stand-in for Minecraft 1.21.1's ClientPacketListener, written from this mod's calls.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Reads Minecraft's current level; the game's listener returns the level it holds itself.
     */
    public ClientLevel getLevel() {
        return Minecraft.getInstance().level;
    }

    /**
     * This stub does nothing each tick; the game's listener does work here.
     */
    public void tick() {
    }

    // Handled on the client's thread, as the game's handler makes sure of first.
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, Minecraft.getInstance());
        ClientLevel level = getLevel();
        Entity vehicle = level == null ? null : level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        vehicle.ejectPassengers();
        for (int id : packet.getPassengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle, true);
        }
    }

    /**
     * Unlike the game's handlers, this one and those below do not first move to the client's
     * thread.
     */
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

    /**
     * The packet's global flag is ignored; the game plays a global event through globalLevelEvent
     * instead.
     */
    public void handleLevelEvent(ClientboundLevelEventPacket packet) {
        getLevel().levelEvent(null, packet.getType(), packet.getPos(), packet.getData());
    }

    // The game's own message: NeoForge's event first, then, unless cancelled, the chat shows it (an overlay one is not kept).
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        // The game shows an overlay message above the hotbar rather than dropping it.
        ClientChatReceivedEvent event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(packet.content(), packet.overlay()));
        if (!event.isCanceled() && !packet.overlay()) Minecraft.getInstance().gui.getChat().addMessage(event.getMessage());
    }

    // The server put the player somewhere: it goes there, and its motion stops along every axis not given as relative.
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        // The game also answers the server, accepting the teleport and sending the new position;
        // nothing goes back here.
        LocalPlayer player = Minecraft.getInstance().player;
        Set<RelativeMovement> relative = packet.getRelativeArguments();
        Vec3 pos = player.position(), motion = player.getDeltaMovement();
        boolean x = relative.contains(RelativeMovement.X), y = relative.contains(RelativeMovement.Y), z = relative.contains(RelativeMovement.Z);
        player.setDeltaMovement(x ? motion.x : 0, y ? motion.y : 0, z ? motion.z : 0);
        player.absMoveTo(packet.getX() + (x ? pos.x : 0), packet.getY() + (y ? pos.y : 0), packet.getZ() + (z ? pos.z : 0),
                packet.getYRot() + (relative.contains(RelativeMovement.Y_ROT) ? player.getYRot() : 0),
                packet.getXRot() + (relative.contains(RelativeMovement.X_ROT) ? player.getXRot() : 0));
    }
}
