/*
 * Runs block breaking on the server for a block reached through a portal by the player's view ray.
 * Each call to continueDestroy traces from the view and locks onto a block first reached across a
 * portal. It then adds that block's per-tick destroy progress once per game tick and broadcasts
 * the stage both in the target level and to the player. When progress reaches 1, or at once in
 * creative, it calls destroy. Per-player state lives in a weak map; clear removes that state and
 * sends stage -1, and stopDestroy just calls clear.
 */
package com.drarezo.fullimmersion;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Server-authoritative implementation of destroy progress for blocks visible through portals.
 *
 * <p>Vanilla's {@code ServerPlayerGameMode} assumes the target lives in the same level as the player;
 * here the target lives in the level hit by the transformed crosshair ray.</p>
 */
public final class PortalBlockInteractionService {
	/**
	 * Weak keys let an entry disappear once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, BreakingState> BREAKING = new WeakHashMap<>();

	private PortalBlockInteractionService() {
	}

	/**
	 * Advances held-attack breaking for at most one block target per player.
	 */
	public static void continueDestroy(ServerPlayer player, InteractionHand hand) {
		// Spectators and dead players end any breaking in progress.
		if (player.isSpectator() || !player.isAlive()) {
			clear(player);
			return;
		}

		double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		Optional<PortalEntityRaycast.BlockPortalHit> traced = PortalEntityRaycast.traceBlockFromView(player, reach)
				.filter(hit -> hit.level() instanceof ServerLevel);
		long tick = player.serverLevel().getGameTime();
		BreakingState current = BREAKING.get(player);
		// At most one advance per game tick, so extra requests within a tick cannot speed up
		// breaking.
		if (current != null && current.lastTick == tick) {
			return;
		}
		if (current != null) {
			BreakingState activeTarget = current;
			// With a target held, only a hit on the same level and position counts; looking at
			// another block does not switch targets.
			traced = traced.filter(hit -> hit.level() == activeTarget.level && hit.hit().getBlockPos().equals(activeTarget.pos));
			if (traced.isEmpty()) {
				// Keep the progress for a few ticks while the target is briefly out of sight.
				if (tick - current.lastSeenTick <= 5L) {
					// If the target was last seen at tick 100, the state survives through tick 105
					// and is cleared at 106. lastTick is refreshed here so the same-tick guard
					// still applies, while lastSeenTick keeps its old value.
					BREAKING.put(player, new BreakingState(current.level, current.pos, current.progress, tick, current.lastSeenTick));
					return;
				}
				clear(player);
				return;
			}
		} else {
			// A new target starts only when the ray crossed a portal; plain local hits are ignored
			// here.
			traced = traced.filter(PortalEntityRaycast.BlockPortalHit::crossedPortal);
			if (traced.isEmpty()) {
				return;
			}
		}

		PortalEntityRaycast.BlockPortalHit hit = traced.get();
		ServerLevel destination = (ServerLevel) hit.level();
		BlockPos pos = hit.hit().getBlockPos();
		BlockState state = destination.getBlockState(pos);
		if (state.isAir()) {
			clear(player);
			return;
		}

		if (current == null) {
			GameType gameType = player.gameMode.getGameModeForPlayer();
			// The left-click hook fires only when a target is first chosen, and cancelling it
			// prevents breaking from starting.
			if (CommonHooks.onLeftClickBlock(player, pos, hit.hit().getDirection(), ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK).isCanceled()) {
				return;
			}
			current = new BreakingState(destination, pos, 0.0F, tick, tick);
			BREAKING.put(player, current);
			// Creative breaks the block on the first tick without accumulating progress.
			if (gameType.isCreative()) {
				destroy(player, destination, pos, hand);
				clear(player);
				return;
			}
		}

		// The increment is the fraction added per tick for this player and tool; for example, 0.05
		// per tick reaches 1.0 after 20 ticks.
		float increment = state.getDestroyProgress(player, destination, pos);
		float progress = current.progress + increment;
		BREAKING.put(player, new BreakingState(destination, pos, progress, tick, tick));
		// The stage is tenths of progress capped at 9, so 0.37 gives 3 and 1.2 gives 9.
		int stage = Math.min(9, (int) (progress * 10.0F));

		// Report the stage in the destination level and through the dimension-aware packet.
		destination.destroyBlockProgress(player.getId(), pos, stage);
		FullImmersionNetwork.sendPortalBlockProgress(player, destination.dimension(), player.getId(), pos, stage);
		if (progress >= 1.0F) {
			destroy(player, destination, pos, hand);
			clear(player);
		}
	}

	/**
	 * Returns whether the block was removed, checking in order: break event, action restriction,
	 * game-master block, then removal.
	 */
	private static boolean destroy(ServerPlayer player, ServerLevel level, BlockPos pos, InteractionHand hand) {
		BlockState state = level.getBlockState(pos);
		GameType gameType = player.gameMode.getGameModeForPlayer();
		BlockEvent.BreakEvent breakEvent = CommonHooks.fireBlockBreak(level, gameType, player, pos, state);
		if (breakEvent.isCanceled()) {
			return false;
		}

		ItemStack held = player.getItemInHand(hand);
		if (player.blockActionRestricted(level, pos, gameType)) {
			return false;
		}

		Block block = state.getBlock();
		if (block instanceof GameMasterBlock && !player.canUseGameMasterBlocks()) {
			return false;
		}

		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (gameType.isCreative()) {
			boolean removed = state.onDestroyedByPlayer(level, pos, player, false, level.getFluidState(pos));
			if (removed) {
				block.destroy(level, pos, state);
				level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
			}
			return removed;
		}

		// The tool is copied before mineBlock can damage or use it up, so experience, the
		// broken-tool event and drops all see it as it was.
		ItemStack toolCopy = held.copy();
		int experience = EnchantmentHelper.processBlockExperience(level, toolCopy, state.getExpDrop(level, pos, blockEntity, player, toolCopy));
		boolean canHarvest = state.canHarvestBlock(level, pos, player);
		held.mineBlock(level, state, pos, player);
		// If mineBlock emptied a non-empty stack, the tool broke.
		if (held.isEmpty() && !toolCopy.isEmpty()) {
			EventHooks.onPlayerDestroyItem(player, toolCopy, hand);
		}

		boolean removed = state.onDestroyedByPlayer(level, pos, player, canHarvest, level.getFluidState(pos));
		if (removed) {
			block.destroy(level, pos, state);
			level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
			// Drops come only when the block was harvestable, while positive experience is
			// released either way.
			if (canHarvest) {
				block.playerDestroy(level, player, pos, state, blockEntity, toolCopy);
			}
			if (experience > 0) {
				block.popExperience(level, pos, experience);
			}
		}
		return removed;
	}

	private static void clear(ServerPlayer player) {
		BreakingState previous = BREAKING.remove(player);
		if (previous != null) {
			// Stage -1 clears the crack overlay in the target level and on the player's client.
			previous.level.destroyBlockProgress(player.getId(), previous.pos, -1);
			FullImmersionNetwork.sendPortalBlockProgress(player, previous.level.dimension(), player.getId(), previous.pos, -1);
		}
	}

	/**
	 * Cancels any breaking in progress for the player.
	 */
	public static void stopDestroy(ServerPlayer player) {
		clear(player);
	}

	/**
	 * lastTick is the last tick a request was handled, and lastSeenTick is the last tick the ray
	 * actually hit this target.
	 */
	private record BreakingState(ServerLevel level, BlockPos pos, float progress, long lastTick, long lastSeenTick) {
	}
}
