package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** A mob's own AI step sees, targets, paths to and fights players through portals (PortalAiContext and its hooks). */
class MobPortalAiContextTest extends HostTest {
    private static final Vec3 GATE = new Vec3(0.5, 65.5, 6);
    private Portal portal;

    private static void floor(ResourceKey<Level> dimension, int x, int z) {
        for (int dx = -8; dx <= 8; dx++) for (int dz = -12; dz <= 12; dz++) Host.setBlock(dimension, new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState());
    }

    // An overworld portal facing -z whose far side is moved by the offset in the nether; a player stands there, the image distance behind it.
    private ServerPlayer scene(Vec3 offset, double behind, float xRot) {
        floor(Level.OVERWORLD, 0, 0);
        floor(Level.NETHER, (int) offset.x, (int) offset.z);
        portal = Host.addPortal(Level.OVERWORLD, GATE, new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, GATE.add(offset));
        return Host.addPlayer(Level.NETHER, new Vec3(0.5, 64, 6 + behind).add(offset), 180, xRot);
    }

    private static void tickUntilTarget(Mob mob, int ticks) {
        for (int tick = 0; tick < ticks && mob.getTarget() == null; tick++) Host.tick(1);
    }

    @Test
    void aZombieTargetsThePlayerThroughThePortalAndKeepsItWhileTheRouteHolds() {
        // The player stands 10 blocks to the side in the nether, so heading for the player's own place would turn the zombie.
        ServerPlayer player = scene(new Vec3(10, 0, 0), 3, 0);
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        tickUntilTarget(zombie, 10);
        assertSame(player, zombie.getTarget());
        assertTrue(zombie.hasLineOfSight(player));
        Host.tick(8);
        assertTrue(zombie.getZ() > 1.5 && Math.abs(zombie.getX() - 0.5) < 0.05, "heads for the portal: " + zombie.position());
        // A wall hides the player; the AI gives up a target unseen for 60 ticks, but the route through the portal still holds.
        for (int x = -1; x <= 2; x++) for (int y = 64; y <= 65; y++) Host.setBlock(Level.OVERWORLD, new BlockPos(x, y, 4), Blocks.STONE.defaultBlockState());
        Host.tick(70);
        assertFalse(zombie.hasLineOfSight(player));
        assertSame(player, zombie.getTarget());
        portal.discard();
        Host.tick(2);
        assertNull(zombie.getTarget());
    }

    @Test
    void theScanRunsOnTheMobsOwnTickOfEachInterval() {
        int interval = FullImmersionConfig.AI_SCAN_INTERVAL.get();
        FullImmersionConfig.AI_SCAN_INTERVAL.set(20);
        try {
            scene(Vec3.ZERO, 3, 0);
            Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
            tickUntilTarget(zombie, 25);
            assertTrue(zombie.getTarget() != null);
            assertEquals(Math.floorMod(zombie.getId(), 20), Math.floorMod(Host.level(Level.OVERWORLD).getGameTime(), 20));
        } finally {
            FullImmersionConfig.AI_SCAN_INTERVAL.set(interval);
        }
    }

    @Test
    void aMeleeHitOnAPlayerWhoseImageIsOutOfReachIsRefused() {
        // The nether side lies 12 blocks back, so the zombie stands on the player's own spot while the image is 12 blocks off.
        ServerPlayer player = scene(new Vec3(0, 0, -12), 3, 0);
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, -3));
        tickUntilTarget(zombie, 10);
        assertSame(player, zombie.getTarget());
        assertTrue(zombie.swinging, "the AI swung at the player it stands on");
        assertFalse(zombie.doHurtTarget(player));
        assertEquals(20.0F, player.getHealth());
    }

    @Test
    void aMobHitFromAcrossThePortalStrikesBackOnItsNextStep() {
        // The nether side lies 100 blocks away, beyond the zombie's follow range, so it never picks the player by itself.
        ServerPlayer player = scene(new Vec3(100, 0, 0), 3, 0);
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        Host.tick(12);
        assertNull(zombie.getTarget());
        player.attack(zombie);
        Host.tick(1);
        assertSame(player, zombie.getTarget());
    }

    @Test
    void anEndermanStaredAtThroughThePortalIsAngeredOnItsAiStep() {
        // The player looks through the portal at the enderman's eyes; the nether has no portal, so only the AI step can see it.
        ServerPlayer player = scene(Vec3.ZERO, 3, (float) -Math.toDegrees(Math.atan2(2.55 - 1.62, 9)));
        EnderMan enderman = Host.spawn(EntityType.ENDERMAN, Level.OVERWORLD, new Vec3(0.5, 64, 0));
        tickUntilTarget(enderman, 10);
        assertSame(player, enderman.getTarget());
        assertTrue(enderman.isBeingStaredAt());
        assertEquals(player.getUUID(), enderman.getPersistentAngerTarget());
    }
}
