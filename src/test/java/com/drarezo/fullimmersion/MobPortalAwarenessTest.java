package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gravitychanger.api.GravityChangerAPI;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** Hostile mobs lock on to, hit, shoot at and route to players behind a portal (MobPortalAwareness). */
class MobPortalAwarenessTest extends HostTest {
    private static final Vec3 GATE = new Vec3(0.5, 65.5, 6);
    private Portal portal;

    // Stone floors; an overworld portal facing -z whose far side stands turned a quarter in the nether, so +z here is +x there.
    private ServerPlayer scene(Vec3 playerImage) {
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
            for (int x = -8; x <= 8; x++) for (int z = -6; z <= 16; z++) Host.setBlock(dimension, new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        }
        portal = Host.addPortal(Level.OVERWORLD, GATE, new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, GATE.add(0, 0, 6));
        portal.rotation = new Quaterniond().rotateY(Math.PI / 2);
        return Host.addPlayer(Level.NETHER, portal.transformPoint(playerImage), 90, 0);
    }

    private static <T> T with(ModConfigSpec.ConfigValue<Boolean> option, boolean value, Supplier<T> run) {
        boolean before = option.get();
        option.set(value);
        try {
            return run.get();
        } finally {
            option.set(before);
        }
    }

    private static List<Arrow> arrows() {
        return StreamSupport.stream(Host.level(Level.OVERWORLD).getAllEntities().spliterator(), false)
                .filter(Arrow.class::isInstance).map(Arrow.class::cast).toList();
    }

    // Ticks until the player is hurt or the zombie has crossed; true when it was hit from this side.
    private boolean zombieHitsThroughThePortal() {
        ServerPlayer player = scene(new Vec3(0.5, 64, 7.5));
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        for (int tick = 0; tick < 200 && !zombie.isRemoved() && player.getHealth() == 20.0F; tick++) Host.tick(1);
        if (zombie.isRemoved()) return false;
        assertTrue(zombie.getZ() > 4 && zombie.getZ() < 6, "walked up to the portal: " + zombie.position());
        assertEquals(0.0F, zombie.yHeadRot, 1.0F, "faces the player's image, not where the player really is");
        // Knocked away from the zombie as seen through the portal: +z on its side is +x on the player's.
        assertTrue(player.getDeltaMovement().x > 0.05 && Math.abs(player.getDeltaMovement().z) < 1.0E-6, "knockback " + player.getDeltaMovement());
        return true;
    }

    @Test
    void aZombieWalksToThePortalAndHitsThePlayerThroughIt() {
        assertTrue(zombieHitsThroughThePortal());
        Host.reset();
        assertFalse(with(FullImmersionConfig.MOB_MELEE, false, this::zombieHitsThroughThePortal), "mobMeleeThroughPortals off: it has to cross first");
    }

    @Test
    void aZombieThatSeesThePlayerBeyondReachKeepsComingThroughThePortal() {
        // The image stands 6 behind the portal, never within reach from this side: the lock must not hold it in place.
        scene(new Vec3(0.5, 64, 12));
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        Host.tick(60);
        assertEquals(Entity.RemovalReason.CHANGED_DIMENSION, zombie.getRemovalReason(), "still at " + zombie.position());
    }

    // Ticks until the skeleton has shot (the arrow is read before it reaches the portal), at most 12 ticks.
    private Mob skeletonShooting() {
        scene(new Vec3(0.5, 64, 10));
        Mob skeleton = Host.spawn(EntityType.SKELETON, Level.OVERWORLD, new Vec3(0.5, 64, 0));
        for (int tick = 0; tick < 12 && arrows().isEmpty(); tick++) Host.tick(1);
        return skeleton;
    }

    @Test
    void aSkeletonHoldsItsPlaceAndShootsAtThePlayersImage() {
        Mob skeleton = skeletonShooting();
        assertEquals(1, arrows().size());
        Vec3 flight = arrows().get(0).getDeltaMovement();
        // Straight at the image (+z); the player's own place in the nether lies off to +x.
        assertTrue(flight.z > 1.0 && Math.abs(flight.x) < 1.0E-6, "arrow " + flight);
        assertEquals(new Vec3(0.5, 64, 0), skeleton.position());
        Host.reset();
        assertTrue(with(FullImmersionConfig.RANGED_TARGETING, false, () -> {
            skeletonShooting();
            return arrows().isEmpty();
        }), "rangedTargetingThroughPortals off");
    }

    // A zombie off to the side cannot see the player through the portal, so only a route would bring it there.
    private Mob zombieOffToTheSide() {
        scene(new Vec3(4.5, 64, 10));
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(4.5, 64, 1));
        Host.tick(80);
        return zombie;
    }

    @Test
    void withoutAUsableRouteNothingHappens() {
        assertEquals(Entity.RemovalReason.CHANGED_DIMENSION, zombieOffToTheSide().getRemovalReason(), "followed the player through");
        Host.reset();
        assertEquals(new Vec3(4.5, 64, 1), with(FullImmersionConfig.MOB_PURSUIT, false, this::zombieOffToTheSide).position(), "mobPortalPursuit off");
        Host.reset();
        // A wall between it and the portal: its path does not reach, so there is no route at all.
        for (int x = -2; x <= 6; x++) for (int y = 64; y <= 65; y++) Host.setBlock(Level.OVERWORLD, new BlockPos(x, y, 3), Blocks.STONE.defaultBlockState());
        assertEquals(new Vec3(4.5, 64, 1), zombieOffToTheSide().position(), "approach walled off");
        Host.reset();
        double range = FullImmersionConfig.AI_PORTAL_RANGE.get();
        FullImmersionConfig.AI_PORTAL_RANGE.set(8.0);
        try {
            ServerPlayer player = scene(new Vec3(0.5, 64, 13));
            Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
            Host.tick(40);
            assertEquals(List.of(new Vec3(0.5, 64, 1), 20.0F), List.of(zombie.position(), player.getHealth()), "beyond aiPortalRange");
            assertNull(zombie.getTarget());
        } finally {
            FullImmersionConfig.AI_PORTAL_RANGE.set(range);
        }
    }

    @Test
    void aPortalWithinRangeTwoChunksOverIsFound() {
        // The zombie stands in chunk z -2, off to the side; range 28 lets it route to the portal in chunk z 0, which a search
        // radius of 28 / 16 cut down to 1 chunk never finds.
        double range = FullImmersionConfig.AI_PORTAL_RANGE.get();
        FullImmersionConfig.AI_PORTAL_RANGE.set(28.0);
        try {
            scene(new Vec3(2.5, 64, 7.5));
            for (int x = -8; x <= 8; x++) for (int z = -20; z < -6; z++) Host.setBlock(Level.OVERWORLD, new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
            Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(2.5, 64, -16.5));
            Host.tick(200);
            assertEquals(Entity.RemovalReason.CHANGED_DIMENSION, zombie.getRemovalReason(), "still at " + zombie.position());
        } finally {
            FullImmersionConfig.AI_PORTAL_RANGE.set(range);
        }
    }

    @Test
    void aGravityTurningPortalIsARouteOnlyForEqualGravity() {
        ServerPlayer player = scene(new Vec3(0.5, 64, 10));
        Mob zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1));
        assertTrue(GravityRouteCompatibility.canShareDestinationGravity(zombie, player, portal));
        portal.rotation = new Quaterniond().rotateX(Math.PI / 2);
        portal.teleportChangesGravity = true;
        // The zombie's down comes out of the portal as north; the player still falls down.
        assertFalse(GravityRouteCompatibility.canShareDestinationGravity(zombie, player, portal));
        GravityChangerAPI.setGravityDirection(player, Direction.NORTH);
        assertTrue(GravityRouteCompatibility.canShareDestinationGravity(zombie, player, portal));
    }
}
