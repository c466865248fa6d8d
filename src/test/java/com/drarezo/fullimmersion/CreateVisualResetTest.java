/*
 * Checks that after the player moves from the overworld to the nether, the Flywheel visualization
 * manager for the client nether level is replaced, and that only nearby block entities are queued
 * for it. Two portal fluid proxy blocks are written straight into the client level. One is at
 * 20,64,-3 in chunk 1,-1, near the player's new position; the other is at 640,64,0 in chunk 40,0,
 * far outside it.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class CreateVisualResetTest extends HostTest {
    private static List<?> queued(ClientLevel level) {
        // Casts the block-entity visuals to reach their queued list, the block entities waiting to
        // be visualised.
        return ((VisualizationManagerImpl.Visuals<?>) VisualizationManagerImpl.get(level).blockEntities()).queued;
    }

    @Test
    void afterADimensionChangeTheNewLevelsVisualsAreResetAndItsBlockEntitiesQueued() {
        ClientLevel nether = Host.clientLevel(Level.NETHER);
        BlockPos near = new BlockPos(20, 64, -3), far = new BlockPos(16 * 40, 64, 0);
        nether.setBlock(near, FullImmersionContent.PORTAL_FLUID_PROXY.get().defaultBlockState(), 3);
        nether.setBlock(far, FullImmersionContent.PORTAL_FLUID_PROXY.get().defaultBlockState(), 3);
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.tick(3);
        VisualizationManagerImpl before = VisualizationManagerImpl.get(nether);
        Host.movePlayer(player, Level.NETHER, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.tick(1);
        // One tick after the move the old manager is still in place; the reset happens on the
        // following tick.
        assertSame(before, VisualizationManagerImpl.get(nether));
        Host.tick(1);
        assertNotSame(before, VisualizationManagerImpl.get(nether));
        // Only the chunks within render distance (plus one) of the player are queued.
        assertEquals(List.of(nether.getBlockEntity(near)), queued(nether));
        Host.tick(5);
        // Five ticks later the queue still holds a single entry, so the far block entity is not
        // added later.
        assertEquals(1, queued(nether).size());
    }
}
