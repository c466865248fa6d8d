/*
 * Checks that a zombie far from every overworld player is kept while a nether player stands near
 * the far side of a portal, and that it is removed once the portal is gone or the player is too
 * far behind it. The helper builds the scene and hands the portal back through a one-element array
 * so a test can discard it later.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** A mob near a player seen through a portal is not despawned. */
class PortalDespawnTest extends HostTest {
    /**
     * The same point serves as the portal's centre and its destination, and the portal has no
     * rotation, so a nether position shows up at the same overworld coordinates.
     */
    private static final Vec3 GATE = new Vec3(0.5, 65.5, 6);

    // The only overworld player is 400 blocks away, so the game's own check would remove the zombie at once.
    private static Mob zombieWithPlayerBehindPortal(double behind, Portal[] portal) {
        Host.addPlayer(Level.OVERWORLD, new Vec3(300, 64, 300), 0, 0);
        portal[0] = Host.addPortal(Level.OVERWORLD, GATE, new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, GATE);
        Host.addPlayer(Level.NETHER, new Vec3(0.5, 64, 6 + behind), 180, 0);
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        zombie.setNoAi(true);
        return zombie;
    }

    @Test
    void aZombieNearAPlayersImageStaysUntilThePortalIsGone() {
        Portal[] portal = new Portal[1];
        // The nether player stands at z 26, so its image is 26 - 1 = 25 blocks from the zombie at
        // z 1.
        Mob zombie = zombieWithPlayerBehindPortal(20, portal);
        Host.tick(30);
        assertFalse(zombie.isRemoved(), "the player is 25 blocks away through the portal");
        portal[0].discard();
        // A single tick after the portal is discarded is enough for the usual despawn check to
        // take the zombie.
        Host.tick(1);
        assertTrue(zombie.isRemoved());
    }

    @Test
    void anImageBeyond32BlocksDoesNotKeepIt() {
        // With the player 30 behind, the image lands at z 36, which is 35 blocks from the zombie
        // and past the 32-block limit.
        Mob zombie = zombieWithPlayerBehindPortal(30, new Portal[1]);
        Host.tick(1);
        assertTrue(zombie.isRemoved());
    }
}
