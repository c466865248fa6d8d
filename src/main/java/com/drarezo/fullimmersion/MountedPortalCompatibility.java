/*
 * On each server tick for a player, checks whether the vehicle that player rides passed through a
 * portal during that tick and, if so, teleports the vehicle to the portal's destination dimension.
 * The tick handler builds a segment from where the vehicle was to where it is now, or from the
 * player's own eye movement when the vehicle barely moved. It raytraces that segment for a portal
 * that can take both player and vehicle. A per-UUID game-time record enforces a cooldown between
 * mounted teleports, and the logout handler drops that record.
 */
package com.drarezo.fullimmersion;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Teleports a ridden vehicle, together with its player, when it passes through a portal.
 */
public final class MountedPortalCompatibility {
	/**
	 * Squared segment lengths: below 1.0E-6 (0.001 blocks) there is no movement worth tracing, and
	 * above 64 (8 blocks in one tick) no trace is made.
	 */
	private static final double MIN_TRACE_DISTANCE_SQR = 1.0E-6D;
	private static final double MAX_TRACE_DISTANCE_SQR = 64.0D;
	/**
	 * A teleport at game time 100 skips ticks 100 through 107, since 107 - 100 = 7 < 8; tick 108
	 * traces again.
	 */
	private static final long TELEPORT_COOLDOWN_TICKS = 8L;
	private static final Map<UUID, Long> LAST_MOUNTED_TELEPORT = new ConcurrentHashMap<>();

	private MountedPortalCompatibility() {
	}

	/**
	 * Removes the player's teleport cooldown on logout.
	 */
	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST_MOUNTED_TELEPORT.remove(event.getEntity().getUUID());
	}

	/**
	 * Traces the path the vehicle travelled on this server tick, not the one it will travel next tick.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		Entity vehicle = player.getVehicle();
		// A rider that is sneaking or crouching, or a vehicle in a different level from its rider,
		// is never traced.
		if (vehicle == null || vehicle.isRemoved() || vehicle.level() != player.level() || player.isShiftKeyDown() || player.isCrouching()) {
			return;
		}

		long gameTime = player.serverLevel().getGameTime();
		Long last = LAST_MOUNTED_TELEPORT.get(player.getUUID());
		if (last != null && gameTime - last < TELEPORT_COOLDOWN_TICKS) {
			return;
		}

		// Partial tick 0 gives the position at the start of the tick and 1 gives the current one;
		// both are lifted by half the bounding-box height so the ray runs through the vehicle's
		// middle.
		Vec3 previous = vehicle.getPosition(0.0F).add(0.0D, vehicle.getBbHeight() * 0.5D, 0.0D);
		Vec3 current = vehicle.getPosition(1.0F).add(0.0D, vehicle.getBbHeight() * 0.5D, 0.0D);
		if (previous.distanceToSqr(current) < MIN_TRACE_DISTANCE_SQR) {
			// Fallback for a vehicle that did not move: the player's eye position minus this
			// tick's motion gives the start point.
			previous = player.getEyePosition().subtract(player.getDeltaMovement());
			current = player.getEyePosition();
		}
		double traceDistanceSqr = previous.distanceToSqr(current);
		if (traceDistanceSqr < MIN_TRACE_DISTANCE_SQR || traceDistanceSqr > MAX_TRACE_DISTANCE_SQR) {
			return;
		}

		Optional<Pair<Portal, Vec3>> hit = PortalRaycastCompat.raytracePortals(
				player.level(),
				previous,
				current,
				true,
				portal -> portal.isPortalValid()
						&& portal.isVisible()
						&& portal.getTeleportable()
						&& portal.canTeleportEntity(player)
						&& portal.canTeleportEntity(vehicle));
		if (hit.isEmpty()) {
			return;
		}

		Portal portal = hit.get().getFirst();
		// The destination comes from the vehicle's own position, not the hit point, so the vehicle
		// keeps its offset relative to the portal.
		Vec3 destinationPosition = portal.transformPoint(vehicle.position());
		// Recorded before the teleport so the cooldown counts from this tick.
		LAST_MOUNTED_TELEPORT.put(player.getUUID(), gameTime);
		ServerTeleportationManager.of(player.server).teleportVehicleAcrossDimensions(
				vehicle,
				portal.dimensionTo,
				destinationPosition);
	}
}
