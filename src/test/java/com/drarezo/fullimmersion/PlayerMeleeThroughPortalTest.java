package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

class PlayerMeleeThroughPortalTest extends HostTest {
    private ServerPlayer player;
    private Zombie zombie;

    // The player at (0.5, y, 0.5), over a floor at y=63, looks along +Z into a portal at z=1.5 that leads to
    // the_nether turned a quarter round Y, so the look comes out along +X towards a zombie standing at x.
    private void scene(double playerY, double zombieX) {
        Host.setBlock(Level.OVERWORLD, new BlockPos(0, 62, 0), Blocks.STONE.defaultBlockState());
        Host.setBlock(Level.NETHER, new BlockPos((int) zombieX, 63, 1), Blocks.STONE.defaultBlockState());
        player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, playerY, 0.5), 0, 0);
        Portal portal = Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65.5, 1.5), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 4,
                Level.NETHER, new Vec3(0.5, 65.5, 1.5));
        portal.rotation = new Quaterniond().rotateY(Math.PI / 2);
        zombie = Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(zombieX, 64, 1.5));
        zombie.setNoAi(true);
    }

    // One click of the attack key: read on the next client tick, its payload handled by the server on the tick after.
    private float click() {
        float before = zombie.getHealth();
        Minecraft.getInstance().options.keyAttack.setDown(true);
        Minecraft.getInstance().options.keyAttack.setDown(false);
        Host.tick(2);
        return before - zombie.getHealth();
    }

    // What the mod logs while diagnosticLogging is on.
    private static String logged(Runnable run) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FullImmersionConfig.DIAGNOSTIC_LOGGING.set(true);
        System.setErr(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setErr(err);
            FullImmersionConfig.DIAGNOSTIC_LOGGING.set(false);
        }
        return out.toString();
    }

    @Test
    void attackKeyHitsTheZombieBeyondThePortal() {
        scene(65, 1.5);
        Host.tick(5);
        // Falling with a full charge: a critical hit, 1.5 times the player's attack damage of 1.
        assertEquals(1.5F, click());
        // The knockback runs along the player's look (+Z) as the portal turns it (+X), not from where the player stands.
        Vec3 push = zombie.getDeltaMovement();
        assertTrue(push.x > 0.3 && Math.abs(push.z) < 1.0E-6, push.toString());
        List<?> crits = Minecraft.getInstance().particleEngine.particles.stream().filter(p -> p.options() == ParticleTypes.CRIT).toList();
        assertTrue(crits.size() >= 15 && Minecraft.getInstance().particleEngine.particles.stream()
                .allMatch(p -> p.level() == Host.clientLevel(Level.NETHER)), crits.toString());
    }

    @Test
    void serverReTracesFromItsOwnViewAndHonoursTheSwitch() {
        scene(64, 1.5);
        Host.tick(6);
        // A block only the server has, between the player and the portal: the client sends, the server's trace stops.
        BlockPos wall = new BlockPos(0, 64, 1);
        Host.level(Level.OVERWORLD).setBlock(wall, Blocks.STONE.defaultBlockState(), 1);
        String log = logged(() -> assertEquals(0.0F, click()));
        assertTrue(log.contains("[player-ray:Player1] segment=0 dimension=minecraft:overworld") && log.contains("stopped: block is in front of portal")
                && log.contains("[player-ray:Player1] attack rejected"), log);
        Host.level(Level.OVERWORLD).setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        FullImmersionConfig.PLAYER_MELEE.set(false);
        try {
            assertEquals(0.0F, click());
            PortalCombatService.tryPlayerAttack(player, 1.0F);
            assertEquals(20.0F, zombie.getHealth());
        } finally {
            FullImmersionConfig.PLAYER_MELEE.set(true);
        }
        zombie.setPos(4, 64, 1.5);
        assertEquals(0.0F, click());
        zombie.setPos(1.5, 64, 1.5);
        log = logged(() -> assertEquals(1.0F, click()));
        assertTrue(log.contains("segment=1 dimension=minecraft:the_nether") && log.contains("attack applied; target=" + zombie.getStringUUID()), log);
    }

    @Test
    void serverChargeScalesTheHitAndAFullClaimIsTakenOnlyOnceRecharged() {
        scene(64, 1.5);
        Host.tick(1);
        // Early on the server's own charge scales the damage: 0.2 + 0.8 x charge squared.
        float charge = player.getAttackStrengthScale(0.5F);
        PortalCombatService.tryPlayerAttack(player, 0.5F);
        assertEquals(20.0F - (0.2F + 0.8F * charge * charge), zombie.getHealth(), 1.0E-5);
        // A claim of full charge within the weapon's 5-tick cooldown of the last portal hit is not believed.
        Host.tick(1);
        float before = zombie.getHealth();
        PortalCombatService.tryPlayerAttack(player, 1.0F);
        assertTrue(before - zombie.getHealth() < 0.5F);
        // Once a cooldown has passed, a full claim lands in full though the server's charge was reset meanwhile,
        // and a second request in the same tick is dropped.
        Host.tick(10);
        zombie.setPos(1.5, 64, 1.5);
        player.resetAttackStrengthTicker();
        before = zombie.getHealth();
        PortalCombatService.tryPlayerAttack(player, 1.0F);
        PortalCombatService.tryPlayerAttack(player, 1.0F);
        assertEquals(1.0F, before - zombie.getHealth());
        // The boost that made it so is gone with the attack.
        assertEquals(4.0, player.getAttributeValue(Attributes.ATTACK_SPEED));
    }
}
