/*
 * Tests explosions and thrown potions near an overworld and nether portal pair. Blasts away from
 * the portal must leave the far side alone. Blasts near it must spare the portal blocks and reach
 * the far side with their own radius, even from two chunk columns away. Splash potions breaking
 * before the portal must affect far-side mobs less with distance. Lingering potions must create a
 * far-side cloud only when they carry an effect. Each throw resets the player's position, so the
 * throws start from the same state.
 */
package com.drarezo.fullimmersion;

import static net.minecraft.world.level.Level.NETHER;
import static net.minecraft.world.level.Level.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class ExplosionsAndPotionsThroughPortalTest extends HostTest {
    @Test
    void tntNextToAPortalLeavesItsBlocksAndBlastsTheFarSideWithTheSameRadius() {
        // The overworld side at z 15.5, the blast at z 17 in the next chunk column.
        ProjectilesThroughPortalTest.portalPair(0, 7, Blocks.NETHER_PORTAL);
        ServerLevel overworld = Host.level(OVERWORLD), nether = Host.level(NETHER);
        BlockPos near = new BlockPos(8, 66, 9), outOfReach = new BlockPos(10, 64, 9), farImage = new BlockPos(24, 64, 1);
        for (BlockPos pos : List.of(near, outOfReach, farImage)) Host.setBlock(NETHER, pos, Blocks.STONE.defaultBlockState());
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, NETHER, new Vec3(8, 64, 7));
        // Far from the portal: the stone at the far-side image of this spot and the zombie must
        // stay untouched.
        overworld.explode(null, 24, 64, 2, 3, false, Level.ExplosionInteraction.TNT);
        assertTrue(nether.getBlockState(farImage).is(Blocks.STONE));
        // 20 is a zombie's full health, so any mirrored blast would show here.
        assertEquals(20.0F, zombie.getHealth());
        // Radius 3, 1.5 past the portal plane at z 15.5.
        overworld.explode(null, 8, 65, 17, 3, false, Level.ExplosionInteraction.TNT);
        // The portal blocks on both sides must survive the blast.
        assertTrue(overworld.getBlockState(new BlockPos(8, 65, 15)).is(Blocks.NETHER_PORTAL));
        assertTrue(nether.getBlockState(new BlockPos(8, 65, 8)).is(Blocks.NETHER_PORTAL));
        // The far blast, 0.85 past the mapped point, breaks stone 1.6 away but not 2.6 away (radius 4 would).
        assertEquals(List.of(true, false), List.of(nether.getBlockState(near).isAir(), nether.getBlockState(outOfReach).isAir()));
        assertTrue(zombie.getHealth() < 20.0F);
    }

    @Test
    void aLargeBlastReachesAPortalTwoChunkColumnsAway() {
        // The overworld side at z 15.5 in chunk column 0, a radius 16 blast 16.5 before it at z 32 in column 2.
        ProjectilesThroughPortalTest.portalPair(0, 7, Blocks.NETHER_PORTAL);
        // This stone can only become air if the blast, centred two chunk columns from the portal,
        // is carried to the far side.
        BlockPos farImage = new BlockPos(8, 64, 24);
        Host.setBlock(NETHER, farImage, Blocks.STONE.defaultBlockState());
        Host.level(OVERWORLD).explode(null, 8, 65, 32, 16, false, Level.ExplosionInteraction.TNT);
        assertTrue(Host.level(NETHER).getBlockState(farImage).isAir());
    }

    // Thrown from 2.5 before the portal down at the ground, where it breaks about a block before it, in the next chunk column.
    private static void throwPotion(ServerPlayer player, Item item, MobEffectInstance... effects) {
        Host.movePlayer(player, OVERWORLD, new Vec3(8, 64, 18), 180, 0);
        // The potion is owned by the player, in the player's level.
        ThrownPotion potion = new ThrownPotion(player.level(), player);
        ItemStack stack = new ItemStack(item);
        // The contents carry only the given effects as custom effects; no base potion is set.
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(List.of(effects)));
        potion.setItem(stack);
        // Aimed down and north at speed 0.5 with no inaccuracy; four ticks are enough for it to
        // land.
        potion.shoot(0, -1, -1, 0.5F, 0);
        player.level().addFreshEntity(potion);
        Host.tick(4);
    }

    @Test
    void potionsBreakingBeforeAPortalReachItsFarSideScaledByDistance() {
        ProjectilesThroughPortalTest.portalPair(0, 7, Blocks.NETHER_PORTAL);
        ServerPlayer player = Host.addPlayer(OVERWORLD, new Vec3(8, 64, 18), 180, 0);
        // Both zombies stand on the far side, the near one 1.5 blocks closer to the mapped impact.
        Zombie near = Host.spawn(EntityType.ZOMBIE, NETHER, new Vec3(8, 64, 7.5)), far = Host.spawn(EntityType.ZOMBIE, NETHER, new Vec3(8, 64, 6));
        throwPotion(player, Items.SPLASH_POTION, new MobEffectInstance(MobEffects.HARM, 1, 0), new MobEffectInstance(MobEffects.POISON, 900, 0));
        assertTrue(near.getHealth() < far.getHealth() && far.getHealth() < 20.0F, near.getHealth() + " " + far.getHealth());
        int nearPoison = near.getEffect(MobEffects.POISON).getDuration(), farPoison = far.getEffect(MobEffects.POISON).getDuration();
        // Both distance-scaled durations are below 900, ordered by distance, and each above 20.
        assertTrue(900 > nearPoison && nearPoison > farPoison && farPoison > 20, nearPoison + " " + farPoison);

        // Covers chunk column 0,0 of the nether from y 60 to 70, around the far side.
        AABB portalArea = new AABB(0, 60, 0, 16, 70, 16);
        throwPotion(player, Items.LINGERING_POTION);
        // A lingering potion without effects must leave no cloud beyond the portal.
        assertEquals(List.of(), Host.level(NETHER).getEntitiesOfClass(AreaEffectCloud.class, portalArea));
        MobEffectInstance poison = new MobEffectInstance(MobEffects.POISON, 900, 0);
        throwPotion(player, Items.LINGERING_POTION, poison);
        List<AreaEffectCloud> clouds = Host.level(NETHER).getEntitiesOfClass(AreaEffectCloud.class, portalArea);
        // Exactly one cloud, carrying exactly the thrown poison as its custom effect.
        assertEquals(List.of(List.of(poison)), clouds.stream().map(cloud -> cloud.getPotionContents().customEffects()).toList());
    }
}
