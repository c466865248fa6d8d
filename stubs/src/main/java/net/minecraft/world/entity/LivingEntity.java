// Plain stand-in for Minecraft 1.21.1's LivingEntity, written from this mod's calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private float health, speed;
    private LivingEntity lastHurtByMob;
    private Player lastHurtByPlayer;
    public float xxa, yya, zza, yBodyRot, yHeadRot;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (isAlive() && amount > 0) setHealth(health + amount); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public boolean isAffectedByPotions() { return isAlive(); }
    // The stand-in has no ladders or vines, so nothing is climbable.
    public boolean onClimbable() { return false; }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * Always returns true and ignores the source and isAffectedByPotions. Minecraft returns false
     * when the effect cannot apply or the existing one is not updated, and it keeps a weaker but
     * longer effect hidden so it can resume later, where this stub keeps only one.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        effects.merge(effect.getEffect(), effect, (old, added) -> added.getAmplifier() > old.getAmplifier()
                || added.getAmplifier() == old.getAmplifier() && added.getDuration() > old.getDuration() ? added : old);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    @Override
    public void baseTick() {
        super.baseTick();
        effects.values().removeIf(effect -> !effect.tick());
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    // The server runs the AI step, then the entity travels by its inputs and motion.
    public void aiStep() {
        if (!level().isClientSide()) serverAiStep();
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {}

    protected void travel(Vec3 input) {
        if (input.lengthSqr() > 1.0E-7) {
            Vec3 in = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
            double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
            setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
        }
        setDeltaMovement(getDeltaMovement().add(0, -0.08, 0));
        move(getDeltaMovement());
        double friction = onGround() ? 0.546 : 0.91;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * friction, v.y * 0.98, v.z * friction);
    }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    /**
     * Unlike Minecraft, there is no armor, effect or enchantment reduction and no invulnerability
     * ticks after a hit, so every call takes the event's amount in full.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || level().isClientSide()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof Player player) lastHurtByPlayer = player;
        if (attacker instanceof LivingEntity living) lastHurtByMob = living;
        setHealth(health - event.getAmount());
        hurtMarked = true;
        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile projectile) knockback(0.4, -projectile.getDeltaMovement().x, -projectile.getDeltaMovement().z);
        else if (direct != null) knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        // Minecraft keeps a dead entity through its death animation and posts a death event with
        // drops before removal; this stub removes it at once.
        if (health <= 0.0F) remove(RemovalReason.KILLED);
        return true;
    }

    /**
     * Knockback resistance is not applied here, unlike Minecraft.
     */
    public void knockback(double strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, ratioX, ratioZ));
        if (event.isCanceled() || event.getStrength() <= 0) return;
        Vec3 v = getDeltaMovement();
        Vec3 push = new Vec3(event.getRatioX(), 0, event.getRatioZ()).normalize().scale(event.getStrength());
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + event.getStrength()) : v.y, v.z / 2 - push.z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity entity) { lastHurtByMob = entity; }
    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public void setLastHurtByPlayer(Player player) { lastHurtByPlayer = player; }

    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = getEyePosition(), to = target.getEyePosition();
        return from.distanceTo(to) <= 128.0
                && level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hands[hand.ordinal()]; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
}
