// Plain stand-in for Minecraft 1.21.1's AbstractSkeleton, written from this mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.25);
    }

    // Shoots an arrow at the target's lower third, aimed a little high for the drop.
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        Arrow arrow = new Arrow(level(), this);
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = target.getY() + target.getBbHeight() / 3.0 - arrow.getY();
        arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 0.0F);
        level().addFreshEntity(arrow);
    }
}
