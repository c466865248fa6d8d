// Plain stand-in for Minecraft 1.21.1's Explosion, written from this mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean breaksBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean breaksBlocks) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.breaksBlocks = breaksBlocks;
    }

    public Vec3 center() { return new Vec3(x, y, z); }
    public Entity getDirectSourceEntity() { return source; }
    public List<BlockPos> getToBlow() { return toBlow; }

    // Blocks within the radius whose resistance the blast overcomes, then entities within twice the
    // radius are pushed away and hurt, weaker with distance.
    public void explode() {
        Vec3 center = center();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
            BlockState state = level.getBlockState(pos);
            double distance = Vec3.atCenterOf(pos).distanceTo(center);
            if (breaksBlocks && !state.isAir() && distance <= radius && state.getExplosionResistance() < (radius - distance) * 5.0F) toBlow.add(pos.immutable());
        }
        List<Entity> entities = level.getEntities(source, new AABB(center, center).inflate(radius * 2.0), Entity::isPickable);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity entity : entities) {
            double impact = 1.0 - entity.position().distanceTo(center) / (radius * 2.0);
            if (impact <= 0) continue;
            entity.setDeltaMovement(entity.getDeltaMovement().add(entity.position().subtract(center).normalize().scale(impact)));
            // Health is lowered directly here, with no damage source, armour or hurt event, unlike
            // the game, which hurts each entity through a damage source.
            if (entity instanceof LivingEntity living) living.setHealth(living.getHealth() - (float) (impact * 7.0 * radius));
        }
    }

    public void finalizeExplosion() {
        // Blocks simply become air here: no drops, sound, particles or fire, all of which the
        // game's finalizeExplosion handles.
        for (BlockPos pos : toBlow) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
