/*
 * Hooks two serverbound packet handlers so that a shift from a player riding the broom entity type
 * ends the ride on the server. Both paths call one helper. It checks the vehicle's registry key,
 * records the broom's position and the player's rotation, dismounts the player and clears motion
 * and fall distance. It then teleports the player above the broom.
 */
package com.drarezo.fullimmersion.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dismounts the player from a Hexerei broom when shift is pressed. Only vehicles with
 * Hexerei's broom registry ID are affected.
 */
@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class ServerGamePacketListenerBroomDismountMixin {
    /**
     * The vehicle is matched by registry key rather than by class, so only the entity type with
     * exactly this ID qualifies.
     */
    private static final ResourceLocation fullImmersion$HEXEREI_BROOM =
            ResourceLocation.fromNamespaceAndPath("hexerei", "broom");

    // Both hooks run after the handler has handed the packet from the network thread to the server
    // thread, so the dismount happens there, once.
    @Inject(method = "handlePlayerCommand(Lnet/minecraft/network/protocol/game/ServerboundPlayerCommandPacket;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
                    shift = At.Shift.AFTER))
    private void fullImmersion$dismountHexereiBroomOnShift(ServerboundPlayerCommandPacket packet,
                                                           CallbackInfo ci) {
        // Only the shift press counts; any other player command is ignored.
        if (packet.getAction() != ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY) {
            return;
        }
        this.fullImmersion$dismountHexereiBroom();
    }

    @Inject(method = "handlePlayerInput(Lnet/minecraft/network/protocol/game/ServerboundPlayerInputPacket;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
                    shift = At.Shift.AFTER))
    private void fullImmersion$dismountHexereiBroomOnRidingInput(ServerboundPlayerInputPacket packet,
                                                                 CallbackInfo ci) {
        // Every input packet with shift down reaches the helper, but after the first dismount the
        // vehicle check fails, so the dismount does not repeat.
        if (!packet.isShiftKeyDown()) {
            return;
        }
        this.fullImmersion$dismountHexereiBroom();
    }

    /**
     * Returns true only when the player was on the broom and has been moved off it.
     */
    private boolean fullImmersion$dismountHexereiBroom() {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).player;
        Entity vehicle = player.getVehicle();
        if (vehicle == null || !fullImmersion$HEXEREI_BROOM.equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(vehicle.getType()))) {
            return false;
        }

        // Dismount first, then place the player just above the broom and send the position
        // to the client immediately.
        double x = vehicle.getX();
        // Position and rotation are read before stopRiding so they reflect the mounted state.
        // Example: a broom top at y 64.5 puts the player at 64.65.
        double y = vehicle.getBoundingBox().maxY + 0.15D;
        double z = vehicle.getZ();
        float yRot = player.getYRot();
        float xRot = player.getXRot();
        player.stopRiding();
        // Clearing motion and fall distance keeps the player from carrying broom speed or earlier
        // falling into the landing.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.absMoveTo(x, y, z, yRot, xRot);
        // absMoveTo moves the player on the server, and teleport sends the same spot and rotation
        // to the client.
        player.connection.teleport(x, y, z, yRot, xRot);
        return true;
    }
}
