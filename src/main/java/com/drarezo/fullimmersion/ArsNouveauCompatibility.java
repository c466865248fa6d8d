/*
 * Each server tick, walks Ars Nouveau's server event queue through reflection. For delayed spell
 * events whose entity target has a live replacement, it rewrites the stored hit result, the world
 * and the resolver's hit, so the delayed effect lands on the replacement. The reflective handles
 * are looked up lazily on the first tick, and any lookup failure latches a flag that stops all
 * later ticks from trying again. An error while reading or writing the queue is logged at debug
 * level and ends only that tick's pass.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ArsNouveauCompatibility {
	private static final String EVENT_QUEUE = "com.hollingsworth.arsnouveau.api.event.EventQueue";
	private static final String DELAYED_SPELL_EVENT = "com.hollingsworth.arsnouveau.api.event.DelayedSpellEvent";

	/**
	 * Becomes true only after every handle below has been resolved and made accessible, so later
	 * ticks use the handles without null checks.
	 */
	private static boolean initialized;
	/**
	 * Once set, this is never cleared, so a missing mod costs one boolean check per tick.
	 */
	private static boolean unavailable;
	private static Method getServerInstance;
	private static Field eventsField;
	private static Field resultField;
	private static Field worldField;
	private static Field resolverField;
	private static Field resolverHitResultField;

	private ArsNouveauCompatibility() {
	}

	/**
	 * Retargets queued Ars delayed spell events whose hit entity has been replaced by another instance,
	 * so the late effect resolves on the replacement entity and its level.
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Pre event) {
		if (unavailable)
			return;
		if (!initialized && !initialize())
			return;

		try {
			// getServerInstance is static, hence the null receiver.
			Object queue = getServerInstance.invoke(null);
			Object rawEvents = eventsField.get(queue);
			// The pattern match also rejects a null or non-List events value.
			if (!(rawEvents instanceof List<?> events) || events.isEmpty())
				return;
			for (Object timedEvent : events)
				repairDelayedSpellEvent(timedEvent);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			// Failures here are not latched, so the next tick tries again.
			FullImmersion.LOGGER.debug("Could not repair Ars Nouveau delayed spell events", exception);
		}
	}

	private static boolean initialize() {
		try {
			Class<?> queueClass = Class.forName(EVENT_QUEUE);
			Class<?> delayedClass = Class.forName(DELAYED_SPELL_EVENT);
			getServerInstance = queueClass.getDeclaredMethod("getServerInstance");
			eventsField = queueClass.getDeclaredField("events");
			resultField = delayedClass.getDeclaredField("result");
			worldField = delayedClass.getDeclaredField("world");
			resolverField = delayedClass.getDeclaredField("resolver");
			Class<?> resolverClass = Class.forName("com.hollingsworth.arsnouveau.api.spell.SpellResolver");
			resolverHitResultField = resolverClass.getDeclaredField("hitResult");
			eventsField.setAccessible(true);
			resultField.setAccessible(true);
			worldField.setAccessible(true);
			resolverField.setAccessible(true);
			resolverHitResultField.setAccessible(true);
			initialized = true;
			return true;
		} catch (ClassNotFoundException exception) {
			// A missing class means Ars Nouveau is absent, which is expected and not logged; a
			// missing member means the classes differ, which is warned about below.
			unavailable = true;
			return false;
		} catch (ReflectiveOperationException exception) {
			unavailable = true;
			FullImmersion.LOGGER.warn("Ars Nouveau compatibility is unavailable", exception);
			return false;
		}
	}

	private static void repairDelayedSpellEvent(Object timedEvent) throws IllegalAccessException {
		// Exact class-name comparison, so subclasses of the delayed event are skipped.
		if (!timedEvent.getClass().getName().equals(DELAYED_SPELL_EVENT))
			return;
		Object rawResult = resultField.get(timedEvent);
		if (!(rawResult instanceof EntityHitResult entityHit))
			return;
		Entity original = entityHit.getEntity();
		Entity replacement = TransientEntityState.replacementFor(original);
		// && binds tighter than ||, so the last three tests form one clause: skip when the
		// original is still present at the same level and block as the replacement. For example,
		// an original that was removed at the same block is still retargeted.
		if (replacement == null || !replacement.isAlive()
				|| replacement == original || replacement.level() == original.level()
						&& replacement.blockPosition().equals(original.blockPosition()) && !original.isRemoved())
			return;

		// The new hit point is the replacement's eye position, not the originally recorded hit
		// location.
		EntityHitResult repaired = new EntityHitResult(replacement, replacement.getEyePosition());
		resultField.set(timedEvent, repaired);
		worldField.set(timedEvent, replacement.level());
		Object resolver = resolverField.get(timedEvent);
		// The resolver's own hitResult is kept in step with the event's result; a null resolver is
		// skipped.
		if (resolver != null)
			resolverHitResultField.set(resolver, repaired);
		if (FullImmersionConfig.DIAGNOSTIC_LOGGING.get())
			FullImmersion.LOGGER.info("[ars] repaired delayed spell target {} -> {}",
					original.getUUID(), replacement.getUUID());
	}
}
