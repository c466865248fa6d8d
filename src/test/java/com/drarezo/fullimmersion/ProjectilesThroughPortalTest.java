/*
 * Tests projectiles at portals. The static helpers build stone floors and a two-way
 * overworld–nether portal pair with surface blocks filling each frame, and other tests reuse them.
 * One test fires arrows through the pair to reach a zombie just past the far side. Another checks
 * that a same-level portal standing in front of a zombie redirects an arrow to a zombie beyond it.
 * The last test calls PortalProjectileCompatibility directly to check the rules for sweeping past
 * the source surface, for arrival grace and for knockback direction.
 */
package com.drarezo.fullimmersion;

import static net.minecraft.world.level.Level.NETHER;
import static net.minecraft.world.level.Level.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.PortalPlaceholderBlock;

class ProjectilesThroughPortalTest extends HostTest {
    // Stone floors at y 63 in both levels; a 2x3 portal at z 8.5 (front towards +z) into the nether, dx blocks east, and
    // its way back; both frames filled with the surface block.
    static void portalPair(int dx, Block surface) { portalPair(dx, 0, surface); }

    // The overworld side dz blocks south (dz 7 puts it at z 15.5, by the next chunk column).
    static void portalPair(int dx, int dz, Block surface) {
        // The floors cover x 0–31 and z 0–19 at y 63 in both levels.
        floors();
        // Blocks x 7–8 and y 64–66 exactly fill the portal's area: width 2 centred on x 8 gives x
        // 7 to 9, and height 3 centred on 65.5 gives y 64 to 67. The portal planes at z 8.5
        // therefore lie inside these blocks.
        for (int x = 7; x <= 8; x++) for (int y = 64; y <= 66; y++) {
            Host.setBlock(OVERWORLD, new BlockPos(x, y, 8 + dz), surface.defaultBlockState());
            Host.setBlock(NETHER, new BlockPos(x + dx, y, 8), surface.defaultBlockState());
        }
        // The width axis +x crossed with the height axis +y gives +z, so the overworld side faces
        // +z. The return portal's width axis of -x makes it face -z.
        Host.addPortal(OVERWORLD, new Vec3(8, 65.5, 8.5 + dz), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3, NETHER, new Vec3(8 + dx, 65.5, 8.5));
        Host.addPortal(NETHER, new Vec3(8 + dx, 65.5, 8.5), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, OVERWORLD, new Vec3(8, 65.5, 8.5 + dz));
    }

    static void floors() {
        for (int x = 0; x < 32; x++) for (int z = 0; z < 20; z++) for (ResourceKey<Level> dim : List.of(OVERWORLD, NETHER))
            Host.setBlock(dim, new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
    }

    /**
     * The owner may be null, as the redirect test passes. The returned arrow is the one first
     * spawned; after it crosses, the tests look up its replacement through TransientEntityState.
     */
    static Arrow shoot(Entity owner, ResourceKey<Level> dim, Vec3 from, Vec3 motion) {
        Arrow arrow = new Arrow(EntityType.ARROW, Host.level(dim));
        arrow.setOwner(owner);
        arrow.setPos(from);
        arrow.setDeltaMovement(motion);
        Host.level(dim).addFreshEntity(arrow);
        return arrow;
    }

    @Test
    void arrowsPassBothPortalSurfacesAndHitAZombieJustBeyondTheFarSideKnockingItOn() {
        portalPair(0, PortalPlaceholderBlock.instance);
        Entity player = Host.addPlayer(OVERWORLD, new Vec3(8, 64, 13), 180, 0);
        // Nothing beyond the far side: the arrow flies on past the arrival surface it starts inside.
        Arrow first = shoot(player, OVERWORLD, new Vec3(8, 65.3, 11), new Vec3(0, 0, -1.5));
        // At about 1.5 per tick from z 11, four ticks carry the arrow to roughly z 5 in the
        // nether. That gives the check z < 6 and shows it has not lodged in the surface block it
        // arrives inside.
        Host.tick(4);
        // Crossing makes a new arrow in the nether, so the arrow that was shot is not the one to
        // inspect.
        Arrow arrived = (Arrow) TransientEntityState.replacementFor(first);
        assertSame(Host.level(NETHER), arrived.level());
        assertTrue(arrived.getZ() < 6 && !arrived.isInGround(), arrived.position().toString());
        // The zombie at z 6.8 stands just past the nether surface block, which ends at z 8.
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, NETHER, new Vec3(8, 64, 6.8));
        shoot(player, OVERWORLD, new Vec3(8, 65.3, 11), new Vec3(0, 0, -1.5));
        Host.tick(3);
        // Vanilla arrow damage is speed times the base damage of 2, rounded up: 1.5 × 2 = 3 of the
        // zombie's 20.
        assertEquals(17.0F, zombie.getHealth());
        Vec3 push = zombie.getDeltaMovement();
        // The push follows the arrow's flight along -z, not the direction from the shooter.
        assertTrue(push.z < -0.1 && Math.abs(push.x) < 0.1, push.toString());
    }

    @Test
    void anArrowMeetingALocalPortalBeforeAZombieBehindItIsRedirectedThrough() {
        floors();
        // A same-level portal at z 8.5 leads to x 24. The zombie "behind" stands 1 block past the
        // portal plane, and "beyond" stands 2 blocks past the destination.
        Host.addPortal(OVERWORLD, new Vec3(8, 65.5, 8.5), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3, OVERWORLD, new Vec3(24, 65.5, 8.5));
        Zombie behind = Host.spawn(EntityType.ZOMBIE, OVERWORLD, new Vec3(8, 64, 7.5));
        Zombie beyond = Host.spawn(EntityType.ZOMBIE, OVERWORLD, new Vec3(24, 64, 6.5));
        // At 3 per tick from z 10, the arrow crosses the plane at z 8.5 on its first tick, before
        // it could reach z 7.5.
        shoot(null, OVERWORLD, new Vec3(8, 65.3, 10), new Vec3(0, 0, -3));
        Host.tick(1);
        // The zombie behind the portal is untouched, and the one beyond takes 3 × 2 = 6 from the
        // faster arrow.
        assertEquals(List.of(20.0F, 14.0F), List.of(behind.getHealth(), beyond.getHealth()));
    }

    @Test
    void sourceSurfacesAreSweptPastArrivalGraceHoldsThreeTicksAndKnockbackFollowsOnlyThisTicksImpact() {
        portalPair(0, PortalPlaceholderBlock.instance);
        // A thrown projectile's move onto the source surface, the portal just behind it, is swept on as a miss.
        ThrownPotion potion = new ThrownPotion(EntityType.POTION, Host.level(OVERWORLD));
        // A move from z 9.5 to 8.0 passes the portal plane at z 8.5 and runs into the placeholder
        // block's face at z 9.
        potion.setPos(8, 65.3, 9.5);
        potion.setDeltaMovement(0, 0, -1.5);
        assertEquals(HitResult.Type.MISS, ProjectileUtil.getHitResultOnMoveVector(potion, Entity::isPickable).getType());
        // Grace comes from another dimension only, and covers portal surfaces only.
        ServerLevel nether = Host.level(NETHER);
        Arrow arrow = new Arrow(EntityType.ARROW, nether);
        arrow.setPos(8, 65, 8.2);
        BlockHitResult surface = new BlockHitResult(arrow.position(), Direction.SOUTH, new BlockPos(8, 65, 8), false);
        // The source is in the same nether level, so no grace is granted.
        PortalProjectileCompatibility.markProjectileArrival(new Arrow(EntityType.ARROW, nether), arrow);
        assertFalse(PortalProjectileCompatibility.isArrivalSurfaceGrace(arrow, surface));
        // With a null source, the grace is granted. It still does not cover the floor block below,
        // since that is not a portal surface.
        PortalProjectileCompatibility.markProjectileArrival(null, arrow);
        assertFalse(PortalProjectileCompatibility.isArrivalSurfaceGrace(arrow, new BlockHitResult(arrow.position(), Direction.UP, new BlockPos(8, 63, 8), false)));
        List<Boolean> graces = new ArrayList<>();
        // Grace is checked before each tick. It holds on the marking tick and the three ticks
        // after it, then lapses on the fourth.
        for (int i = 0; i < 5; i++, Host.tick(1)) graces.add(PortalProjectileCompatibility.isArrivalSurfaceGrace(arrow, surface));
        assertEquals(List.of(true, true, true, true, false), graces);

        Zombie zombie = Host.spawn(EntityType.ZOMBIE, NETHER, new Vec3(20, 64, 4));
        arrow.setDeltaMovement(0, 0, -1);
        // The impact is posted for an arrow flying along -z.
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(zombie, zombie.position())));
        Host.tick(1);
        zombie.setDeltaMovement(Vec3.ZERO);
        // Vanilla knockback pushes against the given (x, z) = (1, 0). A push of -0.4 in x with no
        // z shows that the arrow's earlier -z flight is not carried into a later knockback.
        zombie.knockback(0.4, 1, 0);
        Vec3 push = zombie.getDeltaMovement();
        assertTrue(push.x < -0.39 && push.z == 0, push.toString());
    }
}
