/*
 * Remembers, per mob, a living attacker that hurt it from a different level, for 200 game ticks,
 * so the mob's last-hurt-by state can be restored. onLivingHurt records a memory; hasPending,
 * restoreBeforeAi and clearIfTargeted read or drop it; transfer moves it to another mob. All state
 * lives in one static map with weak keys.
 */
package com.drarezo.fullimmersion;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CrossPortalCombatMemory {
    /**
     * Weak keys let a mob's entry disappear once nothing else references the mob.
     */
    private static final Map<Mob, HurtMemory> MEMORIES = new WeakHashMap<>();
    /**
     * At the standard 20 ticks per second this is ten seconds, measured on the mob's level clock.
     */
    private static final long MEMORY_TICKS = 200L;

    private CrossPortalCombatMemory() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Levels are compared by reference, so only attackers standing in another level object are
        // remembered.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker.level() == mob.level()) {
            return;
        }
        // A newer cross-level hit replaces any earlier memory and restarts the 200-tick window.
        MEMORIES.put(mob, new HurtMemory(attacker, mob.level().getGameTime() + MEMORY_TICKS));
    }

    public static boolean hasPending(Mob mob) {
        HurtMemory memory = MEMORIES.get(mob);
        // This is a read-only check; expired or dead-attacker entries are removed only by
        // restoreBeforeAi.
        return memory != null
                && memory.expiresAt() >= mob.level().getGameTime()
                && memory.attacker().isAlive();
    }

    public static void restoreBeforeAi(Mob mob) {
        HurtMemory memory = MEMORIES.get(mob);
        if (memory == null) {
            return;
        }
        LivingEntity attacker = memory.attacker();
        if (memory.expiresAt() < mob.level().getGameTime() || !attacker.isAlive()) {
            MEMORIES.remove(mob);
            return;
        }
        // Once the mob already targets the attacker, the memory has done its job and is dropped.
        if (mob.getTarget() == attacker) {
            MEMORIES.remove(mob);
            return;
        }
        // The memory is kept after this, so the attacker is reapplied on each call until it
        // expires, dies or becomes the target.
        if (attacker instanceof Player player) {
            mob.setLastHurtByPlayer(player);
        } else {
            mob.setLastHurtByMob(attacker);
        }
    }

    public static void clearIfTargeted(Mob mob, LivingEntity target) {
        HurtMemory memory = MEMORIES.get(mob);
        if (memory != null && memory.attacker() == target) {
            MEMORIES.remove(mob);
        }
    }

    /**
     * Moves rather than copies, so the source has no memory afterwards; nothing happens if the
     * source had none.
     */
    public static void transfer(Mob source, Mob destination) {
        HurtMemory memory = MEMORIES.remove(source);
        if (memory != null) {
            MEMORIES.put(destination, memory);
        }
    }

    private record HurtMemory(LivingEntity attacker, long expiresAt) {
    }
}
