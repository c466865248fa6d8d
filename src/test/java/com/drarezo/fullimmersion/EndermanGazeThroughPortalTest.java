/*
 * Checks that an enderman stared at through a nether portal pair becomes angry at the player, but
 * not while the player looks away or wears a carved pumpkin. The player's pitch is computed from
 * the enderman's eyes; three rounds of ten ticks each change only the yaw or the head slot.
 */
package com.drarezo.fullimmersion;

import static net.minecraft.world.level.Level.NETHER;
import static net.minecraft.world.level.Level.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class EndermanGazeThroughPortalTest extends HostTest {
    @Test
    void anEndermanStaredAtThroughAPortalTurnsOnThePlayerButNotWhenLookedAwayOrMasked() {
        ProjectilesThroughPortalTest.portalPair(16, Blocks.NETHER_PORTAL);
        // 40 blocks beyond the far side: out of the mobs' portal AI range, left to the server tick's gaze scan.
        Host.setBlock(NETHER, new BlockPos(24, 63, -32), Blocks.STONE.defaultBlockState());
        EnderMan enderman = Host.spawn(EntityType.ENDERMAN, NETHER, new Vec3(24.5, 64, -31.5));
        // The portal pair moves x by 16, so subtracting 16 puts the eyes at the player's x of 8.5.
        // Subtracting the standing eye height of 1.62 makes this vector from the feet equal the
        // vector from eye to eye.
        Vec3 feet = new Vec3(8.5, 64, 12), sight = enderman.getEyePosition().subtract(16, 1.62, 0).subtract(feet);
        // Looking north along -z, a target below the eyes gives a negative y and so a positive,
        // downward pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(sight.y, -sight.z));
        // Yaw 90 faces west, away from the portal, so the first ten ticks must leave the enderman
        // calm.
        ServerPlayer player = Host.addPlayer(OVERWORLD, feet, 90, pitch);
        Host.tick(10);
        assertNull(enderman.getTarget());
        Host.movePlayer(player, OVERWORLD, feet, 180, pitch);
        // Armor slot 3 is the head; yaw 180 now faces the portal, so only the pumpkin keeps the
        // enderman calm.
        player.getInventory().armor.set(3, new ItemStack(Items.CARVED_PUMPKIN));
        Host.tick(10);
        assertNull(enderman.getTarget());
        player.getInventory().armor.set(3, ItemStack.EMPTY);
        Host.tick(10);
        assertSame(player, enderman.getTarget());
        // The anger must also be stored as a persistent target, not only the current one.
        assertEquals(player.getUUID(), enderman.getPersistentAngerTarget());
    }
}
