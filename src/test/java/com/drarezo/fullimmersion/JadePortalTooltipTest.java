package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

import snownee.jade.api.Accessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.impl.ObjectDataCenter;
import snownee.jade.overlay.RayTracing;

class JadePortalTooltipTest extends HostTest {
    // The client's player in the overworld looks (+z) through a portal at z=2 into the nether.
    private static void scene() {
        for (int z = 0; z < 5; z++) {
            Host.setBlock(Level.OVERWORLD, new BlockPos(0, 63, z), Blocks.STONE.defaultBlockState());
            Host.setBlock(Level.NETHER, new BlockPos(0, 63, z), Blocks.STONE.defaultBlockState());
        }
        Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        Host.addPortal(Level.OVERWORLD, new Vec3(0.5, 65, 2), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, new Vec3(0.5, 65, 2));
    }

    // What Jade's overlay shows after the last client tick.
    private static Accessor<?> shown() {
        return ObjectDataCenter.get();
    }

    @Test
    void tooltipShowsTheEntitySeenThroughAPortal() {
        scene();
        Entity zombie = Host.onClient(Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(0.5, 64, 3)));
        Host.tick(1);
        assertSame(zombie, ((EntityHitResult) RayTracing.INSTANCE.getTarget()).getEntity());
        EntityAccessor accessor = (EntityAccessor) shown();
        assertSame(zombie, accessor.getEntity());
        assertSame(Host.clientLevel(Level.NETHER), accessor.getLevel());
        // A zombie now in front of the portal is shown instead: the earlier portal target is not kept.
        Entity front = Host.onClient(Host.spawn(EntityType.ZOMBIE, Level.OVERWORLD, new Vec3(0.5, 64, 1.6)));
        Host.tick(1);
        assertSame(front, ((EntityAccessor) shown()).getEntity());
    }

    @Test
    void whileBreakingThroughAPortalTheTargetIsTheBlock() {
        scene();
        BlockPos block = new BlockPos(0, 65, 4);
        Host.setBlock(Level.NETHER, block, Blocks.STONE.defaultBlockState());
        Minecraft.getInstance().options.keyAttack.setDown(true);
        Host.tick(1);
        // A zombie now steps in front of the block: Jade would show it, but the block being broken stays the target.
        Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(0.5, 64, 3));
        Host.tick(1);
        assertEquals(block, ((BlockHitResult) RayTracing.INSTANCE.getTarget()).getBlockPos());
        Minecraft.getInstance().options.keyAttack.setDown(false);
        Host.tick(1);
    }
}
