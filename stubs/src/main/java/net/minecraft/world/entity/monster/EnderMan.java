// Plain stand-in for Minecraft 1.21.1's EnderMan, written from this mod's calls.
package net.minecraft.world.entity.monster;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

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
    /**
     * Always 600 ticks here; Minecraft picks a random time of 20 to 39 seconds.
     */
    public void startPersistentAngerTimer() { remainingPersistentAngerTime = 600; }
    public int getRemainingPersistentAngerTime() { return remainingPersistentAngerTime; }
    public void setPersistentAngerTarget(UUID target) { persistentAngerTarget = target; }
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    // An enderman leaves players be until one stares at its eyes (or hurts it).
    @Override
    protected boolean targetsPlayersOnSight() { return false; }

    // The player's look points at this enderman's eyes, closer the farther it is, with nothing between them.
    boolean isLookingAtMe(Player player) {
        if (CommonHooks.shouldSuppressEnderManAnger(this, player, player.getInventory().armor.get(3))) return false;
        Vec3 toEyes = getEyePosition().subtract(player.getEyePosition());
        double distance = toEyes.length();
        return distance <= 64.0 && player.getViewVector(1.0F).normalize().dot(toEyes.normalize()) > 1.0 - 0.025 / distance && player.hasLineOfSight(this);
    }

    @Override
    protected void serverAiStep() {
        if (getTarget() == null && !isNoAi() && level() instanceof ServerLevel level) {
            for (Player player : level.players()) {
                if (player.isAlive() && !player.isCreative() && !player.isSpectator() && isLookingAtMe(player)) { setTarget(player); break; }
            }
        }
        super.serverAiStep();
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) persistentAngerTarget = null;
    }
}
