package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class BroomDismountTest extends HostTest {
    private static final EntityType<ArmorStand> BROOM = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("hexerei", "broom"),
            new EntityType<>("hexerei:broom", ArmorStand::new, MobCategory.MISC, 1.0F, 0.6F, 0.5F));

    @Test
    void shiftDismountsFromABroomOnlyAndPlacesThePlayerAboveIt() {
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 70, 0.5), 0, 0);
        Entity broom = Host.spawn(BROOM, Level.OVERWORLD, new Vec3(3.5, 70, 3.5));
        Entity stand = Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(-3.5, 70, 0.5));
        Runnable command = () -> player.connection.handlePlayerCommand(new ServerboundPlayerCommandPacket(Action.PRESS_SHIFT_KEY));
        Runnable input = () -> player.connection.handlePlayerInput(new ServerboundPlayerInputPacket(0, 0, false, true));
        player.startRiding(stand);
        command.run();
        input.run();
        assertSame(stand, player.getVehicle());
        for (Runnable shift : List.of(command, input)) {
            player.startRiding(broom);
            // Releasing shift, or riding input without it, keeps the player on the broom.
            player.connection.handlePlayerCommand(new ServerboundPlayerCommandPacket(Action.RELEASE_SHIFT_KEY));
            player.connection.handlePlayerInput(new ServerboundPlayerInputPacket(0, 1, true, false));
            assertSame(broom, player.getVehicle());
            player.setDeltaMovement(new Vec3(1, -2, 0.5));
            player.fallDistance = 6;
            shift.run();
            assertNull(player.getVehicle());
            assertEquals(List.of(new Vec3(3.5, broom.getBoundingBox().maxY + 0.15, 3.5), Vec3.ZERO, 0.0F),
                    List.of(player.position(), player.getDeltaMovement(), player.fallDistance));
        }
    }
}
