package com.drarezo.fullimmersion.mixin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientPacketListener.class, remap = false)
public abstract class ClientPacketListenerPassengersMixin {
	/**
	 * The three maps share vehicle-id keys and gain and lose entries together. A missing countdown
	 * reads as 0, and a missing level fails the identity check, so either drops the entry.
	 */
	@Unique
	private final Map<Integer, ClientboundSetPassengersPacket> fullImmersion$pendingPassengerPackets =
			new LinkedHashMap<>();

	@Unique
	private final Map<Integer, Integer> fullImmersion$pendingPassengerTicks = new LinkedHashMap<>();

	@Unique
	private final Map<Integer, ClientLevel> fullImmersion$pendingPassengerLevels = new LinkedHashMap<>();

	/**
	 * Set during replay so the queueing hook lets the packet through instead of queueing it again.
	 */
	@Unique
	private boolean fullImmersion$replayingPassengerPacket;

	// After the handler has handed the packet from the network thread to the client thread, so the
	// maps are only used on the client thread, as the tick that replays them is.
	@Inject(
			method = "handleSetEntityPassengersPacket(Lnet/minecraft/network/protocol/game/ClientboundSetPassengersPacket;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/util/thread/BlockableEventLoop;)V",
					shift = At.Shift.AFTER
			),
			cancellable = true
	)
	private void fullImmersion$queuePassengersUntilEntitiesExist(
			ClientboundSetPassengersPacket packet,
			CallbackInfo ci
	) {
		if (fullImmersion$replayingPassengerPacket) {
			return;
		}

		ClientLevel level = Minecraft.getInstance().level;
		// With no client level, or with every entity already present, the packet is handled
		// normally, and an older one held for this vehicle is dropped so it cannot replay over it.
		if (level == null || fullImmersion$canApplyPassengers(level, packet)) {
			fullImmersion$pendingPassengerPackets.remove(packet.getVehicle());
			fullImmersion$pendingPassengerTicks.remove(packet.getVehicle());
			fullImmersion$pendingPassengerLevels.remove(packet.getVehicle());
			return;
		}

		// Passenger assignments can arrive before the vehicle or its passengers exist
		// on the client. Keep only the latest assignment for this vehicle and replay
		// it once all the entities exist.
		fullImmersion$pendingPassengerPackets.put(packet.getVehicle(), packet);
		// A newer packet for the same vehicle replaces the old one and restarts the 200-tick
		// countdown.
		fullImmersion$pendingPassengerTicks.put(packet.getVehicle(), 200);
		// The level is recorded so that entries queued in a level the client has since left are
		// discarded rather than applied.
		fullImmersion$pendingPassengerLevels.put(packet.getVehicle(), level);
		ci.cancel();
	}

	@Inject(method = "tick()V", at = @At("TAIL"))
	private void fullImmersion$replayQueuedPassengerPackets(CallbackInfo ci) {
		if (fullImmersion$pendingPassengerPackets.isEmpty()) {
			return;
		}

		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			// With no level loaded, every queued assignment is discarded.
			fullImmersion$pendingPassengerPackets.clear();
			fullImmersion$pendingPassengerTicks.clear();
			fullImmersion$pendingPassengerLevels.clear();
			return;
		}

		Iterator<Map.Entry<Integer, ClientboundSetPassengersPacket>> iterator =
				fullImmersion$pendingPassengerPackets.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, ClientboundSetPassengersPacket> entry = iterator.next();
			int vehicleId = entry.getKey();
			ClientboundSetPassengersPacket packet = entry.getValue();
			ClientLevel queuedLevel = fullImmersion$pendingPassengerLevels.get(vehicleId);
			// This is an identity check. Any change of level object drops the entry.
			if (queuedLevel != level) {
				fullImmersion$pendingPassengerTicks.remove(vehicleId);
				fullImmersion$pendingPassengerLevels.remove(vehicleId);
				iterator.remove();
				continue;
			}

			if (fullImmersion$canApplyPassengers(level, packet)) {
				// Replay cannot change the maps during this iteration, because the flag
				// makes the queueing hook return early.
				fullImmersion$replayPassengerPacket(packet);
				fullImmersion$pendingPassengerTicks.remove(vehicleId);
				fullImmersion$pendingPassengerLevels.remove(vehicleId);
				iterator.remove();
				continue;
			}

			// For example, an entry queued with 200 survives 199 failed ticks and is dropped on
			// the 200th.
			int remaining = fullImmersion$pendingPassengerTicks.getOrDefault(vehicleId, 0) - 1;
			if (remaining <= 0) {
				fullImmersion$pendingPassengerTicks.remove(vehicleId);
				fullImmersion$pendingPassengerLevels.remove(vehicleId);
				iterator.remove();
			} else {
				fullImmersion$pendingPassengerTicks.put(vehicleId, remaining);
			}
		}
	}

	/**
	 * Returns true only when the vehicle and every listed passenger exist. An empty passenger list
	 * needs only the vehicle.
	 */
	@Unique
	private static boolean fullImmersion$canApplyPassengers(
			ClientLevel level,
			ClientboundSetPassengersPacket packet
	) {
		Entity vehicle = level.getEntity(packet.getVehicle());
		if (vehicle == null) {
			return false;
		}

		for (int passengerId : packet.getPassengers()) {
			if (level.getEntity(passengerId) == null) {
				return false;
			}
		}
		return true;
	}

	@Unique
	private void fullImmersion$replayPassengerPacket(ClientboundSetPassengersPacket packet) {
		// finally clears the flag even if the handler throws. A flag left set would let later
		// packets skip the queue.
		fullImmersion$replayingPassengerPacket = true;
		try {
			((ClientPacketListener) (Object) this).handleSetEntityPassengersPacket(packet);
		} finally {
			fullImmersion$replayingPassengerPacket = false;
		}
	}
}
