/*
 * Tests the mod's caps on Immersive Portals' portal search and on the spawn-chunk ticket. In the
 * first test, a player at AT triggers chunk loading behind one nearby portal but not behind a
 * farther one, and the overworld's START ticket radius follows the spawn-radius game rule up to a
 * cap. In the second test, ChunkVisibility.getNearbyPortals is queried directly with separate
 * radii for ordinary portals and for global portals.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.chunk_loading.ChunkVisibility;
import qouteall.imm_ptl.core.chunk_loading.ImmPtlChunkTickets;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

class PortalDiscoveryAndSpawnCapsTest extends HostTest {
    /**
     * AT is where the player stands, the centre of the search and every portal's destination, all
     * at chunk (0, 0).
     */
    private static final Vec3 AT = new Vec3(8, 64, 8);

    // A portal in the overworld at block x (chunk x >> 4) beside the origin chunk.
    private static Portal portal(int x, ResourceKey<Level> to) {
        return Host.addPortal(Level.OVERWORLD, new Vec3(x, 65, 8), new Vec3(0, 0, 1), new Vec3(0, 1, 0), 2, 3, to, AT);
    }

    /**
     * Gives the block x of each portal found, so the results can be compared as plain chunk
     * distances. The first radius covers ordinary portal entities and the second covers global
     * portals.
     */
    private static List<Integer> near(int radius, int globalRadius) {
        return ChunkVisibility.getNearbyPortals(Host.level(Level.OVERWORLD), AT, p -> true, radius, globalRadius).stream().map(p -> (int) p.getX()).toList();
    }

    @Test
    void playersDiscoverPortalsWithinTheRangeOnlyAndTheSpawnTicketIsSmall() {
        Host.addPlayer(Level.OVERWORLD, AT, 0, 0);
        // Block x 120 is chunk 7 (120 >> 4) and x 170 is chunk 10, so only the nether portal falls
        // within the cap of 8.
        portal(120, Level.NETHER);
        portal(170, Level.END);
        Host.tick(1);
        // Immersive Portals searches 16 chunks; the cap of 8 keeps the portal 10 chunks away inert.
        assertEquals(List.of(81, 0), List.of(ImmPtlChunkTickets.get(Host.level(Level.NETHER)).getLoadedChunkNum(),
                ImmPtlChunkTickets.get(Host.level(Level.END)).getLoadedChunkNum()));
        // After startup the START ticket already has radius 3.
        assertEquals(List.of(3), startTicketRadii());
        // The game rule asks for 11 and is capped at 3; then it asks for 2, and the capped ticket is replaced.
        GameRules.IntegerValue rule = Host.level(Level.OVERWORLD).getGameRules().getRule(GameRules.RULE_SPAWN_CHUNK_RADIUS);
        // Value 10 asks for 11, which is capped at 3. Value 1 then asks for 2, below the cap, and
        // replaces the ticket rather than adding a second one.
        rule.set(10, Host.server());
        assertEquals(List.of(3), startTicketRadii());
        rule.set(1, Host.server());
        assertEquals(List.of(2), startTicketRadii());
        rule.set(2, Host.server());
    }

    /**
     * Lists every START region ticket, so a ticket that was left behind would appear as an extra
     * entry.
     */
    private static List<Integer> startTicketRadii() {
        return Host.level(Level.OVERWORLD).getChunkSource().regionTickets.stream()
                .filter(t -> t.type() == TicketType.START).map(t -> t.radius()).toList();
    }

    @Test
    void bothSearchRadiiAreCappedAndNeverRaised() {
        // Ordinary portals at chunks 2, 7 and 10.
        for (int x : new int[] {40, 120, 170}) portal(x, Level.NETHER);
        ServerLevel level = Host.level(Level.OVERWORLD);
        // Global portals at chunks 7 and 10. They are registered only in GlobalPortalStorage, so
        // only the global radius can find them.
        for (int x : new int[] {120, 170}) {
            Portal global = Portal.ENTITY_TYPE.create(level);
            global.setPos(new Vec3(x, 65, 8));
            global.setOrientationAndSize(new Vec3(0, 0, 1), new Vec3(0, 1, 0), 2, 3);
            GlobalPortalStorage.get(level).addPortal(global);
        }
        // A radius of 12 is capped at 8, which reaches chunks 2 and 7 but not 10. A radius of 2
        // stays at 2 and finds only chunk 2.
        assertEquals(List.of(40, 120), near(12, 0));
        assertEquals(List.of(40), near(2, 0));
        // Global radius 12 capped at 8 finds only the global portal at chunk 7. Local radius 0
        // misses the ordinary portal at chunk 2, and global radius 2 reaches neither global
        // portal.
        assertEquals(List.of(120), near(0, 12));
        assertEquals(List.of(), near(0, 2));
    }
}
