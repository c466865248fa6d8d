// Plain stand-in for Minecraft 1.21.1's Arrow, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Arrow extends Projectile {
    private boolean inGround;
    private double baseDamage = 2.0;

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }

    public Arrow(Level level, LivingEntity shooter) {
        this(EntityType.ARROW, level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    public boolean isInGround() { return inGround; }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }

    @Override
    public void tick() {
        // A stuck arrow stays for good here; in Minecraft an arrow lying in the ground despawns
        // after a minute.
        if (inGround) baseTick();
        else super.tick();
    }

    // An arrow clips blocks itself, then takes the nearest entity its move meets before that block.
    @Override
    protected HitResult findHit() {
        Vec3 start = position(), end = start.add(getDeltaMovement());
        HitResult block = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level(), this, start, end,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
        return entity != null ? entity : block;
    }

    // Damage grows with speed (base damage per block per tick, rounded up).
    @Override
    protected void onHitEntity(EntityHitResult result) {
        float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
        result.getEntity().hurt(new DamageSource("arrow", this, getOwner()), damage);
        // The arrow is removed even when the hit does no damage; Minecraft turns such an arrow
        // back.
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
    }
}
