// Plain stand-in for Minecraft 1.21.1's EnderMan, written from this mod's calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    private boolean beingStaredAt;
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.3);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7.0);
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64.0);
        setHealth(getMaxHealth());
    }

    public void setBeingStaredAt() { beingStaredAt = true; }
    public boolean isBeingStaredAt() { return beingStaredAt; }
    public void startPersistentAngerTimer() { remainingPersistentAngerTime = 600; }
    public int getRemainingPersistentAngerTime() { return remainingPersistentAngerTime; }
    public void setPersistentAngerTarget(UUID target) { persistentAngerTarget = target; }
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    @Override
    protected void serverAiStep() {
        super.serverAiStep();
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) persistentAngerTarget = null;
    }
}
