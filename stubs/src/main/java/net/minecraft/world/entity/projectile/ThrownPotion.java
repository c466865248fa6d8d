// Plain stand-in for Minecraft 1.21.1's ThrownPotion, written from this mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) { super(type, level); }

    public ThrownPotion(Level level, LivingEntity shooter) {
        this(EntityType.POTION, level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    @Override protected Item getDefaultItem() { return Items.SPLASH_POTION; }

    // Breaks: a lingering potion leaves a cloud, a splash one affects the living within 4 blocks, weaker further out.
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        PotionContents contents = getItem().getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (getItem().is(Items.LINGERING_POTION)) {
            AreaEffectCloud cloud = new AreaEffectCloud(level(), getX(), getY(), getZ());
            if (getOwner() instanceof LivingEntity owner) cloud.setOwner(owner);
            cloud.setRadius(3.0F);
            cloud.setRadiusOnUse(-0.5F);
            cloud.setWaitTime(10);
            cloud.setRadiusPerTick(-cloud.getRadius() / cloud.getDuration());
            cloud.setPotionContents(contents);
            level().addFreshEntity(cloud);
        } else {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0), LivingEntity::isAffectedByPotions)) {
                double distanceSqr = distanceToSqr(target);
                if (distanceSqr >= 16.0) continue;
                // Distance alone sets the strength here; Minecraft gives full strength to the
                // entity the potion struck directly.
                double scale = 1.0 - Math.sqrt(distanceSqr) / 4.0;
                for (MobEffectInstance effect : contents.getAllEffects()) {
                    if (effect.getEffect().value().isInstantenous()) {
                        effect.getEffect().value().applyInstantenousEffect(this, getOwner(), target, effect.getAmplifier(), scale);
                        continue;
                    }
                    int duration = effect.mapDuration(value -> (int) (scale * value + 0.5));
                    if (duration > 20) target.addEffect(new MobEffectInstance(effect.getEffect(), duration, effect.getAmplifier(), effect.isAmbient(), effect.isVisible()), getOwner());
                }
            }
        }
        discard();
    }
}
