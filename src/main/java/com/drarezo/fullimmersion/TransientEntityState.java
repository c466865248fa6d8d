/*
 * Keeps a weak map from each portal-crossing entity to the copy made for it, and copies over state
 * the copy would otherwise lose. copy records the pair first. For same-class projectiles it then
 * copies subclass fields by reflection and sets the owner. For mobs it carries over target,
 * aggression and last attacker, with PortalAiContext handling further AI state. replacementFor
 * looks a pair up later and prunes it once the replacement is gone.
 */
package com.drarezo.fullimmersion;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Carries runtime state from an entity to the replacement entity created when
 * it crosses a portal, and remembers which replacement belongs to which source.
 */
public final class TransientEntityState {
    /**
     * Weak keys and weakly referenced values mean the map keeps neither entity alive. The
     * synchronized wrapper guards only single calls.
     */
    private static final Map<Entity, WeakReference<Entity>> REPLACEMENTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private TransientEntityState() {
    }

    public static void copy(Entity source, Entity destination) {
        if (source != null && destination != null) {
            REPLACEMENTS.put(source, new WeakReference<>(destination));
        }

        // The same runtime class is required because the reflection walk reads fields declared by
        // the source's class and writes them into the destination.
        if (source instanceof Projectile sourceProjectile
                && destination instanceof Projectile destinationProjectile
                && source.getClass() == destination.getClass()) {
            copyProjectileFields(sourceProjectile, destinationProjectile);
            // The reflection walk skips Projectile's own fields, so the owner is set here through
            // its setter.
            destinationProjectile.setOwner(sourceProjectile.getOwner());
        }

        if (source instanceof Mob sourceMob && destination instanceof Mob destinationMob) {
            LivingEntity target = sourceMob.getTarget();
            // A missing or dead target is not carried over, and the destination's own target stays
            // as it is.
            if (target != null && target.isAlive()) {
                destinationMob.setTarget(target);
            }
            destinationMob.setAggressive(sourceMob.isAggressive());
            if (sourceMob.getLastHurtByMob() != null) {
                destinationMob.setLastHurtByMob(sourceMob.getLastHurtByMob());
            }
            PortalAiContext.transferMobState(sourceMob, destinationMob);
        }
    }

    public static Entity replacementFor(Entity source) {
        if (source == null) {
            return null;
        }
        WeakReference<Entity> reference = REPLACEMENTS.get(source);
        if (reference == null) {
            return null;
        }
        Entity replacement = reference.get();
        // A collected or removed replacement counts as none, and its entry is removed.
        if (replacement == null || replacement.isRemoved()) {
            REPLACEMENTS.remove(source);
            return null;
        }
        return replacement;
    }

    private static void copyProjectileFields(Projectile source, Projectile destination) {
        // Walks from the concrete class up to, but not including, Projectile and Entity, so only
        // fields declared below Projectile are copied.
        for (Class<?> type = source.getClass(); type != null && type != Projectile.class && type != Entity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Level fields are left alone, so the destination keeps its own level rather than
                // the source's.
                if (Modifier.isStatic(modifiers) || field.isSynthetic() || Level.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    if (!field.trySetAccessible()) {
                        continue;
                    }
                    Object sourceValue = field.get(source);
                    if (Modifier.isFinal(modifiers)) {
                        // Final fields cannot be assigned; merge mutable
                        // collections and maps into the destination's instance.
                        mergeFinalContainer(field.get(destination), sourceValue);
                    } else {
                        // Non-final values are shared by reference, not cloned, so a mutable
                        // object ends up used by both entities.
                        field.set(destination, sourceValue);
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    FullImmersion.LOGGER.debug("Could not transfer transient projectile field {}.{}",
                            type.getName(), field.getName(), exception);
                }
            }
        }
    }

    private static void mergeFinalContainer(Object destination, Object source) {
        // Nothing happens when both fields hold the same instance or the source is null. Final
        // fields that are neither collections nor maps keep the destination's value.
        if (destination == source || source == null) {
            return;
        }
        if (destination instanceof Collection<?> destinationCollection
                && source instanceof Collection<?> sourceCollection) {
            ((Collection<Object>) destinationCollection).clear();
            ((Collection<Object>) destinationCollection).addAll((Collection<Object>) sourceCollection);
            return;
        }
        if (destination instanceof Map<?, ?> destinationMap
                && source instanceof Map<?, ?> sourceMap) {
            ((Map<Object, Object>) destinationMap).clear();
            ((Map<Object, Object>) destinationMap).putAll((Map<Object, Object>) sourceMap);
        }
    }
}
