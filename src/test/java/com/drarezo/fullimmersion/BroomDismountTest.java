/*
 * Checks that holding shift while riding ends the ride only on the hexerei:broom entity type, and
 * that the player is left above the broom's bounding box. This holds both when shift is pressed
 * while already seated and when the press arrives before the client learns of the ride. The shift
 * helper sets the client player's key state and then advances the host, so every assertion follows
 * at least one tick of client and server traffic.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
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
    /**
     * Registered in the static initializer, so the type exists under the hexerei namespace before
     * any test spawns it; it is built from the armor stand constructor.
     */
    private static final EntityType<ArmorStand> BROOM = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("hexerei", "broom"),
            new EntityType<>("hexerei:broom", ArmorStand::new, MobCategory.MISC, 1.0F, 0.6F, 0.5F));

    /**
     * Leaves the key in the given state after the ticks; it stays that way until the next call.
     */
    private static void shift(boolean down, int ticks) {
        Minecraft.getInstance().player.setShiftKeyDown(down);
        Host.tick(ticks);
    }

    @Test
    void shiftDismountsFromABroomOnlyAndPlacesThePlayerAboveIt() {
        ProjectilesThroughPortalTest.floors();
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Entity broom = Host.spawn(BROOM, Level.OVERWORLD, new Vec3(3.5, 64, 3.5));
        Entity stand = Host.spawn(EntityType.ARMOR_STAND, Level.OVERWORLD, new Vec3(6.5, 64, 0.5));
        // Riding, the client sends its shift key as riding input: another vehicle keeps the player, the broom does not.
        player.startRiding(stand);
        // Two ticks with shift held on an ordinary armor stand: the player must still be riding it
        // afterwards.
        shift(true, 2);
        assertSame(stand, player.getVehicle());
        // One tick with shift released, so the earlier press is not carried over to the broom.
        shift(false, 1);
        player.startRiding(broom);
        Host.tick(2);
        // Two ticks let the client see the mount; Host.onClient maps the server broom to its
        // client copy.
        assertSame(Host.onClient(broom), Minecraft.getInstance().player.getVehicle());
        shift(true, 2);
        // Both sides must agree that the ride ended, not only the server.
        assertEquals(List.of(false, false), List.of(player.isPassenger(), Minecraft.getInstance().player.isPassenger()));
        assertTrue(player.getY() > broom.getBoundingBox().maxY);
        // A shift press sent before the client knows it rides reaches the server once the player sits on the broom.
        shift(false, 2);
        shift(true, 1);
        player.startRiding(broom);
        Host.tick(1);
        // Just one tick after mounting, so the held key is acted on as soon as the server sees the
        // player seated.
        assertNull(player.getVehicle());
        assertTrue(player.getY() > broom.getBoundingBox().maxY);
    }
}
