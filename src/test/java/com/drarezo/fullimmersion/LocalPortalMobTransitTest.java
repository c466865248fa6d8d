package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

/** A mob leaving a portal to another place of the same dimension is pushed clear and walks on. */
class LocalPortalMobTransitTest extends HostTest {
    @Test
    void aZombieThroughALocalPortalIsPushedClearAndWalksOn() {
        for (int x : new int[] {0, 60}) {
            for (int dx = -8; dx <= 8; dx++) for (int z = -4; z <= 16; z++) Host.setBlock(Level.OVERWORLD, new BlockPos(x + dx, 63, z), Blocks.STONE.defaultBlockState());
        }
        // A portal facing -z at z = 6 whose far side is 60 blocks east; the zombie and the player both stand off to the side,
        // so it cannot see the player through it and comes by the pursuit route.
        Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65.5, 6), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.OVERWORLD, new Vec3(60.5, 65.5, 6));
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(64.5, 64, 10), 180, 0);
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(4.5, 64, 1));
        for (int tick = 0; tick < 120 && zombie.getX() < 30; tick++) Host.tick(1);
        assertTrue(zombie.getX() > 59 && zombie.getX() < 62, "came out of the far side: " + zombie.position());
        // Its back edge stands 0.2 (and a little) beyond the exit plane, and the path that brought it is dropped.
        assertEquals(6.21, zombie.getBoundingBox().minZ, 1.0E-6);
        assertTrue(zombie.getNavigation().isDone());
        double before = zombie.distanceTo(player);
        // Walking on to the player, not pulled back toward the entrance by the old route.
        Host.tick(20);
        assertTrue(zombie.getBoundingBox().minZ > 6.3 && zombie.distanceTo(player) < before - 1.5, "walks on: " + zombie.position());
        assertSame(player, zombie.getTarget());
    }

    @Test
    void aMobStillBehindTheExitIsWalkedOutForAtMostFiveSteps() {
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 5.9));
        Vec3 exit = new Vec3(0.5, 65.5, 6);
        LocalPortalMobTransit.begin(zombie, exit, new Vec3(0, 0, 2));
        assertEquals(6.21, zombie.getBoundingBox().minZ, 1.0E-9);
        // Pulled back behind the plane before each step: held to 0.1 outward with its own inputs zeroed, five times.
        for (int step = 0; step < 6; step++) {
            zombie.setPos(0.5, 64, 5.9);
            zombie.setDeltaMovement(0.05, 0, -0.3);
            zombie.zza = 1.0F;
            LocalPortalMobTransit.finishAiStep(zombie);
            boolean held = step < 5;
            assertEquals(held ? 0.1 : -0.3, zombie.getDeltaMovement().z, 1.0E-9, "step " + step);
            assertEquals(0.05, zombie.getDeltaMovement().x);
            assertEquals(held ? 0.0F : 1.0F, zombie.zza);
        }
        // Once its box is clear on a step it is let go at once.
        LocalPortalMobTransit.begin(zombie, exit, new Vec3(0, 0, 1));
        LocalPortalMobTransit.finishAiStep(zombie);
        zombie.setPos(0.5, 64, 5.9);
        LocalPortalMobTransit.finishAiStep(zombie);
        assertEquals(-0.3, zombie.getDeltaMovement().z, 1.0E-9);
    }
}
