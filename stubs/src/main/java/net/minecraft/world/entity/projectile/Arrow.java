// Plain stand-in for Minecraft 1.21.1's Arrow, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    private boolean inGround;

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.ARROW, level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    public boolean isInGround() { return inGround; }

    @Override
    public void tick() {
        if (inGround) baseTick();
        else super.tick();
    }

    // Damage grows with speed (2 per block per tick, rounded up).
    @Override
    protected void onHitEntity(EntityHitResult result) {
        float damage = (float) Math.ceil(getDeltaMovement().length() * 2.0);
        result.getEntity().hurt(new DamageSource("arrow", this, getOwner()), damage);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }
}
