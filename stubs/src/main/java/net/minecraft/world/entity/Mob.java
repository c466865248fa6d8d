// Plain stand-in for Minecraft 1.21.1's Mob, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation;
    private final MoveControl moveControl = new MoveControl(this);
    private final LookControl lookControl = new LookControl(this);
    private LivingEntity target, revengeTarget;
    private boolean aggressive, noAi, persistenceRequired;
    private int noActionTime, unseenTicks, attackCooldown;
    private int chaseStartTick = -20;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this, level);
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(16.0);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; unseenTicks = 0; }
    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean requiresCustomPersistence() { return false; }
    // Enemies turn on the nearest player they can see.
    protected boolean targetsPlayersOnSight() { return this instanceof Enemy; }

    @Override public void setSpeed(float speed) { super.setSpeed(speed); zza = speed; }
    @Override public void setLastHurtByMob(LivingEntity entity) { super.setLastHurtByMob(entity); revengeTarget = entity; }
    @Override public void setLastHurtByPlayer(Player player) { super.setLastHurtByPlayer(player); revengeTarget = player; }

    // Far from every player the mob goes away at once; a little nearer, only after 600 idle ticks.
    @Override
    public void checkDespawn() {
        if (persistenceRequired || requiresCustomPersistence() || !(level() instanceof ServerLevel level)) return;
        double nearest = Double.MAX_VALUE;
        for (Player player : level.players()) if (!player.isSpectator()) nearest = Math.min(nearest, distanceToSqr(player));
        if (nearest == Double.MAX_VALUE) return;
        // Minecraft removes an idle mob between the two distances only by a random chance each
        // tick; this stub removes it on the first check past 600 idle ticks.
        if (nearest > 128.0 * 128.0 || noActionTime > 600 && nearest > 32.0 * 32.0) discard();
        else if (nearest < 32.0 * 32.0) noActionTime = 0;
    }

    public boolean doHurtTarget(Entity target) {
        return target.hurt(new DamageSource("mob", this, this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    // Targeting (retaliation, then the nearest visible player for enemies), then chasing and attacking.
    @Override
    protected void serverAiStep() {
        // Minecraft runs these behaviors through goal and target selectors set up for each mob; in
        // this stub the same fixed targeting, chase and attack apply to every mob.
        noActionTime++;
        if (noAi) return;
        if (revengeTarget != null) {
            if (revengeTarget.isAlive()) setTarget(revengeTarget);
            revengeTarget = null;
        }
        if (target != null) {
            unseenTicks = hasLineOfSight(target) ? 0 : unseenTicks + 1;
            if (!target.isAlive() || unseenTicks > 60) setTarget(null);
        }
        double range = getAttributeValue(Attributes.FOLLOW_RANGE);
        if (target == null && targetsPlayersOnSight() && level() instanceof ServerLevel level) {
            for (Player player : level.players()) {
                if (player.isAlive() && !player.isSpectator() && !player.isCreative() && distanceToSqr(player) <= range * range
                        && hasLineOfSight(player) && (target == null || distanceToSqr(player) < distanceToSqr(target))) setTarget(player);
            }
        }
        if (attackCooldown > 0) attackCooldown--;
        if (target != null) {
            lookControl.setLookAt(target.getX(), target.getEyeY(), target.getZ(), 30.0F, 30.0F);
            double distanceSqr = distanceToSqr(target);
            boolean ranged = this instanceof RangedAttackMob;
            if (ranged && distanceSqr < 15.0 * 15.0 && hasLineOfSight(target)) navigation.stop();
            // A chase starts on a path made to the target and is renewed toward it every 10 ticks. Once its navigation is
            // done (or stopped) it ends, and as with the melee attack goal a new one is tried at most once every 20 ticks.
            else if (navigation.isDone()) {
                if (tickCount - chaseStartTick >= 20) {
                    navigation.moveTo(navigation.createPath(target, 0), 1.0);
                    chaseStartTick = tickCount;
                }
            } else if (tickCount % 10 == 0) navigation.moveTo(target, 1.0);
            // Arrows only fly at a target in the mob's own level; melee goes by the distance alone.
            if (attackCooldown == 0) {
                if (ranged && target.level() == level() && hasLineOfSight(target)) {
                    ((RangedAttackMob) this).performRangedAttack(target, (float) Math.min(1.0, Math.sqrt(distanceSqr) / range));
                    attackCooldown = 40;
                } else if (!ranged && distanceSqr <= getBbWidth() * 2.0F * getBbWidth() * 2.0F + target.getBbWidth()) {
                    swing(InteractionHand.MAIN_HAND);
                    doHurtTarget(target);
                    attackCooldown = 20;
                }
            }
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }
}
