/*
 * Checks that Ars Nouveau spells carry on through a portal. A delayed spell follows its target
 * zombie into the nether. The Ray form resolves on a nether zombie only within its range. The
 * Touch form reaches a block or entity past the portal. Each test builds its scene from portal()
 * and caster(), casts directly or ticks the world, and compares what the resolver recorded.
 * resolved() reduces each record to a dimension and a target.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import alexthw.not_enough_glyphs.common.glyphs.forms.MethodRay;
import com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent;
import com.hollingsworth.arsnouveau.api.event.EventQueue;
import com.hollingsworth.arsnouveau.api.spell.CastResolveType;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.api.spell.SpellStats;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class ArsNouveauPortalSpellTest extends HostTest {
    /**
     * Baseline stats with a first argument of 0 and no other entries; the Ray test passes 2 there
     * instead to lengthen its reach.
     */
    private static final SpellStats STATS = new SpellStats(0, List.of());

    // A portal at z=2 in the overworld looking into the same place in the nether, crossed going +z.
    private static void portal() {
        // The portal is 2 wide along (-1, 0, 0) and 3 high along (0, 1, 0). Its destination point
        // equals its source point, so a spot past it keeps its coordinates in the nether, and
        // nether targets are placed at the z they would have in the overworld.
        Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65, 2), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, new Vec3(0.5, 65, 2));
    }

    private static ServerPlayer caster() {
        // Yaw 0 and pitch 0 face +Z, so the caster looks level at the portal 1.5 blocks ahead.
        return Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
    }

    private static List<List<Object>> resolved(SpellResolver resolver) {
        // An entity hit becomes its entity and any other hit is read as a block hit, giving one
        // [dimension, target] pair per resolution in order.
        return resolver.resolved.stream().map(r -> List.<Object>of(r.level().dimension(),
                r.hit() instanceof EntityHitResult e ? e.getEntity() : ((BlockHitResult) r.hit()).getBlockPos())).toList();
    }

    @Test
    void delayedSpellFollowsItsTargetThroughAPortal() {
        portal();
        // The zombie starts 0.6 short of the portal plane at z=2, still in the overworld.
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1.4));
        Host.tick(1);
        SpellResolver resolver = new SpellResolver(), other = new SpellResolver();
        // The event is aimed at the zombie where it stands in the overworld and fires after a
        // delay of 2.
        EventQueue.getServerInstance().addEvent(new DelayedSpellEvent(2, new EntityHitResult(zombie, zombie.position()), zombie.level(), resolver));
        // Another kind of delayed event is left alone.
        EventQueue.getServerInstance().addEvent(new DelayedSpellEvent(2, new EntityHitResult(zombie, zombie.position()), zombie.level(), other) {});
        // Moving the zombie to z=2.6 puts it past the plane, so the next ticks carry it through
        // before the delay runs out.
        zombie.setPos(0.5, 64, 2.6);
        Host.tick(2);
        Entity arrived = TransientEntityState.replacementFor(zombie);
        assertSame(Host.level(Level.NETHER), arrived.level());
        // The plain event resolved once, in the nether, on the entity that replaced the zombie,
        // and its stored hit result now names that entity too.
        assertEquals(List.of(List.of(Level.NETHER, arrived)), resolved(resolver));
        assertSame(arrived, ((EntityHitResult) resolver.hitResult).getEntity());
        // The anonymous subclass still resolves on the original zombie in the overworld.
        assertEquals(List.of(List.of(Level.OVERWORLD, zombie)), resolved(other));
    }

    @Test
    void rayFormResolvesOnTheEntityBeyondAPortalInItsRangeElseRunsAsBefore() {
        ModConfigSpec.Builder config = new ModConfigSpec.Builder();
        // A base range of 5 and a bonus of 1, each allowed from 0 to 64.
        MethodRay ray = new MethodRay(config.defineInRange("base", 5.0, 0, 64), config.defineInRange("bonus", 1.0, 0, 64));
        ServerPlayer caster = caster();
        Zombie near = Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 4));
        SpellResolver before = new SpellResolver();
        // No portal: the form's own ray hits the zombie in front.
        assertEquals(CastResolveType.SUCCESS, ray.fireRay(caster.level(), caster, STATS, new SpellContext(), before));
        assertEquals(List.of(List.of(Level.OVERWORLD, near)), resolved(before));
        // Clearing the drawn segments lets the later asserts see only what the portal casts draw.
        ray.segments.clear();

        // With the near zombie gone, nothing in the overworld stands between the caster and the
        // portal.
        near.discard();
        portal();
        // The zombie's near face at z=6.7 is 6.2 from the caster at z=0.5. That is past the base
        // range of 5 but within 5 + 2 × 1 = 7.
        Zombie far = Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(0.5, 64, 7));
        // Out of the base range of 5: the cast through the portal still succeeds, with nothing resolved or drawn.
        SpellResolver missed = new SpellResolver();
        assertEquals(CastResolveType.SUCCESS, ray.fireRay(caster.level(), caster, STATS, new SpellContext(), missed));
        assertEquals(List.of(), resolved(missed));
        assertEquals(List.of(), ray.segments);
        // Two AOE augments add 2 to the range.
        SpellResolver resolver = new SpellResolver();
        assertEquals(CastResolveType.SUCCESS, ray.fireRay(caster.level(), caster, new SpellStats(2, List.of()), new SpellContext(), resolver));
        assertEquals(List.of(List.of(Level.NETHER, far)), resolved(resolver));
        // Drawn to the portal in the overworld, then on from it in the nether.
        assertEquals(List.of(Level.OVERWORLD, Level.NETHER), ray.segments.stream().map(s -> s.level().dimension()).toList());
        // The first segment ends on the portal plane at z=2, and the second starts where it ends.
        assertEquals(2.0, ray.segments.get(0).end().z, 1e-6);
        assertEquals(ray.segments.get(0).end(), ray.segments.get(1).start());
    }

    @Test
    void touchFormReachesWhatLiesBeyondAPortal() {
        ServerPlayer caster = caster();
        SpellResolver resolver = new SpellResolver();
        // No portal on the ray: the original touch of nothing fails.
        assertEquals(CastResolveType.FAILURE, MethodTouch.INSTANCE.onCast(ItemStack.EMPTY, caster, caster.level(), STATS, new SpellContext(), resolver));
        assertEquals(List.of(), resolved(resolver));

        portal();
        // The block sits at eye height one block past the portal plane, 2.5 along z from the
        // caster.
        BlockPos block = new BlockPos(0, 65, 3);
        Host.setBlock(Level.NETHER, block, Blocks.STONE.defaultBlockState());
        assertEquals(CastResolveType.SUCCESS, MethodTouch.INSTANCE.onCast(ItemStack.EMPTY, caster, caster.level(), STATS, new SpellContext(), resolver));
        assertEquals(List.of(List.of(Level.NETHER, block)), resolved(resolver));
        // A living entity nearer than the block is touched instead.
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(0.5, 64, 2.6));
        SpellResolver entity = new SpellResolver();
        // Only what this cast resolved is checked, not its return value.
        MethodTouch.INSTANCE.onCast(ItemStack.EMPTY, caster, caster.level(), STATS, new SpellContext(), entity);
        assertEquals(List.of(List.of(Level.NETHER, zombie)), resolved(entity));
    }
}
