/*
 * Tests that entities rebuilt on the far side of a portal keep their state. That includes live AI
 * state (target, aggression, last attacker), saved data (health, effects, NoAI) and an arrow's
 * owner and base damage. It also tests that TransientEntityState.replacementFor maps a source
 * entity to its replacement only while that replacement is present.
 */
package com.drarezo.fullimmersion;

import static net.minecraft.world.level.Level.NETHER;
import static net.minecraft.world.level.Level.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class TransientStateAcrossPortalTest extends HostTest {
    @Test
    void aZombieAndAnArrowRecreatedInTheNetherKeepTheirState() {
        ProjectilesThroughPortalTest.portalPair(0, Blocks.NETHER_PORTAL);
        // The player at z 4 and the zombie at z 10 are on opposite sides of the portal plane at z
        // 8.5. Both lie along x 8, inside the portal's x 7 to 9.
        ServerPlayer player = Host.addPlayer(OVERWORLD, new Vec3(8, 64, 4), 0, 0);
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, OVERWORLD, new Vec3(8, 64, 10));
        zombie.setTarget(player);
        zombie.setAggressive(true);
        zombie.setLastHurtByMob(player);
        zombie.setHealth(12.0F);
        // Poison lasts 600 ticks at amplifier 1, and the test later checks the amplifier after the
        // crossing.
        zombie.addEffect(new MobEffectInstance(MobEffects.POISON, 600, 1));
        // Its saved state comes along too: health, effects and, for one pushed through, NoAI.
        Zombie sleeper = Host.spawn(EntityType.ZOMBIE, OVERWORLD, new Vec3(8, 64, 9.2));
        sleeper.setNoAi(true);
        Host.tick(1);
        sleeper.setDeltaMovement(0, 0, -0.9);
        // The start point x 7.2, y 66.5 lies within the portal's span of x 7–9 and y 64–67, and
        // the -1 per tick motion carries it toward the plane.
        Arrow arrow = ProjectilesThroughPortalTest.shoot(player, OVERWORLD, new Vec3(7.2, 66.5, 11), new Vec3(0, 0, -1));
        arrow.setBaseDamage(5.0);
        // Waits up to 60 ticks and stops as soon as the zombie has a replacement. The arrow and
        // the sleeper are checked at that same moment.
        for (int i = 0; i < 60 && TransientEntityState.replacementFor(zombie) == null; i++) Host.tick(1);
        Zombie arrived = (Zombie) TransientEntityState.replacementFor(zombie);
        Arrow flown = (Arrow) TransientEntityState.replacementFor(arrow);
        assertSame(Host.level(NETHER), arrived.level());
        // The target, aggression and last attacker are not part of the saved data, yet all three
        // carry over.
        assertEquals(List.of(player, true, player), List.of(arrived.getTarget(), arrived.isAggressive(), arrived.getLastHurtByMob()));
        assertEquals(List.of(12.0F, 1, true), List.of(arrived.getHealth(), arrived.getEffect(MobEffects.POISON).getAmplifier(),
                ((Zombie) TransientEntityState.replacementFor(sleeper)).isNoAi()));
        assertSame(Host.level(NETHER), flown.level());
        assertEquals(List.of(player, 5.0), List.of(flown.getOwner(), flown.getBaseDamage()));
    }

    @Test
    void aDeadTargetStaysBehindAndARemovedReplacementIsForgotten() {
        ServerLevel level = Host.level(OVERWORLD);
        // None of these zombies is added to the level. restoreFrom alone links the replacement to
        // its source.
        Zombie source = new Zombie(EntityType.ZOMBIE, level), replacement = new Zombie(EntityType.ZOMBIE, level), dead = new Zombie(EntityType.ZOMBIE, level);
        dead.setHealth(0);
        source.setTarget(dead);
        replacement.restoreFrom(source);
        // A dead target is not handed to the replacement.
        assertNull(replacement.getTarget());
        assertSame(replacement, TransientEntityState.replacementFor(source));
        replacement.discard();
        // Once the replacement is discarded, the source maps to nothing.
        assertNull(TransientEntityState.replacementFor(source));
    }
}
