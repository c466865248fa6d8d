// Plain stand-in host: the example start (mods loaded, a small scene run for a few hundred ticks), written for this mod's start.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Host.start(true);
        // A stone floor in each dimension (room for a knocked-back player), and a 2x3 portal at z = 6 joining them both ways: from the overworld the
        // player looks through it along +z into the nether, where a zombie stands.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
            for (int x = -6; x <= 6; x++) for (int z = -20; z <= 20; z++) Host.setBlock(dimension, new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        }
        Vec3 gate = new Vec3(0.5, 65.5, 6);
        Host.generatePortals(Level.OVERWORLD, gate, new Vec3(-1, 0, 0), new Vec3(0, 1, 0), 2, 3, Level.NETHER, gate);
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 2), 0, 0);
        Zombie zombie = Host.spawn(EntityType.ZOMBIE, Level.NETHER, new Vec3(0.5, 64, 12));
        for (int second = 1; second <= 15; second++) {
            Host.tick(20);
            // A zombie that went through the portal is a new entity in the other dimension.
            for (ServerLevel level : Host.server().getAllLevels()) {
                for (Entity entity : level.getAllEntities()) if (entity instanceof Zombie found) zombie = found;
            }
            System.out.println("After " + second * 20 + " ticks: " + describe(player) + "; " + describe(zombie) + ", target " + (zombie.getTarget() == null ? "none" : zombie.getTarget().getType()));
        }
        Host.server().stopServer();
    }

    private static String describe(Entity entity) {
        Vec3 p = entity.position();
        return String.format(Locale.ROOT, "%s in %s at %.1f %.1f %.1f%s", entity.getType(), entity.level().dimension().location().getPath(), p.x, p.y, p.z,
                entity.isRemoved() ? " (removed)" : "");
    }

}
