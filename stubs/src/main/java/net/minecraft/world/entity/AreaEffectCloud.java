// Plain stand-in for Minecraft 1.21.1's AreaEffectCloud, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class AreaEffectCloud extends Entity {
    private PotionContents potionContents = PotionContents.EMPTY;
    private LivingEntity owner;
    private float radius = 3.0F, radiusOnUse, radiusPerTick;
    private int waitTime = 20, duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setOwner(LivingEntity owner) { this.owner = owner; }
    public LivingEntity getOwner() { return owner; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public void setRadiusOnUse(float radiusOnUse) { this.radiusOnUse = radiusOnUse; }
    public void setRadiusPerTick(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }
    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
    public int getDuration() { return duration; }
    public PotionContents getPotionContents() { return potionContents; }
    public void setPotionContents(PotionContents contents) { potionContents = contents; }

    // After its wait the cloud shrinks each tick and, every 20 ticks, gives its effects to the living inside it.
    @Override
    public void tick() {
        super.tick();
        if (tickCount >= waitTime + duration) { discard(); return; }
        if (tickCount < waitTime) return;
        radius += radiusPerTick;
        if (radius < 0.5F) { discard(); return; }
        // Here the cloud pulses every 20 ticks for everyone inside; Minecraft checks every 5 ticks
        // and keeps a reapplication delay for each target.
        if ((tickCount - waitTime) % 20 != 0) return;
        AABB area = new AABB(position(), position()).inflate(radius, 0.5, radius);
        for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAffectedByPotions)) {
            double dx = target.getX() - getX(), dz = target.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            for (MobEffectInstance effect : potionContents.getAllEffects()) {
                if (effect.getEffect().value().isInstantenous()) {
                    effect.getEffect().value().applyInstantenousEffect(this, owner, target, effect.getAmplifier(), 0.5);
                } else {
                    target.addEffect(new MobEffectInstance(effect.getEffect(), effect.mapDuration(d -> d / 4), effect.getAmplifier(), effect.isAmbient(), effect.isVisible()), this);
                }
            }
            // The radius is not checked after this growth here; Minecraft discards the cloud once
            // a use drops its radius below 0.5.
            radius += radiusOnUse;
        }
    }
}
