/*
 * Intercepts bucket use on the server so buckets act on blocks in the level seen through a portal.
 * Both right-click events go to handleBucketUse, which traces from the eyes locally and through
 * portals. A cross-portal hit is acted on once per tick and hand, and the event is cancelled. A
 * portal lying in front of a local target cancels the local action. Empty buckets pick up fluid
 * through pickupRemoteFluid, while filled ones empty into the destination level beside the hit
 * face or into a liquid container.
 */
package com.drarezo.fullimmersion;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Handles bucket interactions when the targeted block is visible through a portal.
 *
 * <p>Filled buckets can place liquid beyond the portal surface, and empty buckets can pick up
 * fluids in the destination dimension.</p>
 */
public final class PortalBucketCompatibility {
	/**
	 * The last handled game time and hand for each player.
	 */
	private static final Map<ServerPlayer, BucketTransaction> LAST_TRANSACTION = new WeakHashMap<>();

	private PortalBucketCompatibility() {
	}

	/**
	 * Highest priority makes this run before lower-priority listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		handleBucketUse(event);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		handleBucketUse(event);
	}

	private static void handleBucketUse(PlayerInteractEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getItemStack().getItem() instanceof BucketItem bucket)) {
			return;
		}

		// An empty bucket traces fluid sources only, while filled buckets ignore fluids and stop
		// at block outlines.
		ClipContext.Fluid fluidMode = event.getItemStack().is(Items.BUCKET) ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE;
		// Reach is at least 6 blocks: an attribute of 4.5 gives 6, and 8 stays 8.
		double reach = Math.max(6.0, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE));
		Vec3 start = player.getEyePosition();
		Vec3 end = start.add(player.getViewVector(1.0F).normalize().scale(reach));
		net.minecraft.world.phys.BlockHitResult localFluidOrBlock = player.level().clip(new ClipContext(
				start,
				end,
				ClipContext.Block.OUTLINE,
				fluidMode,
				player));
		// True only when something was hit locally and a portal crosses the ray before that hit.
		boolean portalBeforeLocalHit = localFluidOrBlock.getType() != HitResult.Type.MISS
				&& PortalFluidCompatibility.portalIntersectsRayBefore(player.level(), start, end, localFluidOrBlock);
		// Only hits that crossed a portal into a server level count.
		Optional<PortalEntityRaycast.BlockPortalHit> portalHit = PortalEntityRaycast.traceBlockFromView(player, reach, fluidMode)
				.filter(PortalEntityRaycast.BlockPortalHit::crossedPortal)
				.filter(hit -> hit.level() instanceof ServerLevel);
		if (portalHit.isPresent()) {
			// Both right-click events can fire for one interaction; act only once per tick and hand
			// and cancel the repeat as a success.
			BucketTransaction previous = LAST_TRANSACTION.get(player);
			BucketTransaction current = new BucketTransaction(player.level().getGameTime(), event.getHand());
			// Record equality compares both game time and hand, so the other hand in the same tick
			// still acts.
			if (current.equals(previous)) {
				cancel(event, InteractionResult.SUCCESS);
				return;
			}
			LAST_TRANSACTION.put(player, current);
			portalHit.ifPresent(hit -> handleBucketThroughPortal(event, player, bucket, (ServerLevel) hit.level(), hit.hit()));
			return;
		}

		// A portal lies in front of the local target: suppress the local bucket action.
		if (portalBeforeLocalHit || PortalEntityRaycast.portalBlocksLocalBlockTrace(player, reach, fluidMode)) {
			// PASS here, unlike the SUCCESS used when an action was carried out through the
			// portal.
			cancel(event, InteractionResult.PASS);
		}
	}

	private static void handleBucketThroughPortal(
			PlayerInteractEvent event,
			ServerPlayer player,
			BucketItem bucket,
			ServerLevel destination,
			BlockHitResult hit) {
		InteractionHand hand = event.getHand();
		ItemStack held = event.getItemStack();
		// The plain empty bucket picks up, and any other BucketItem empties its contents.
		if (held.is(Items.BUCKET)) {
			// Bridge emitters are not picked up; the click is only consumed.
			if (PortalFluidCompatibility.isBridgeEmitter(destination, hit.getBlockPos())) {
				cancel(event, InteractionResult.SUCCESS);
				player.swing(hand, true);
				return;
			}
			// If nothing could be picked up, the event is left uncancelled.
			if (pickupRemoteFluid(player, destination, hit, hand, held)) {
				cancel(event, InteractionResult.SUCCESS);
				player.swing(hand, true);
			}
			return;
		}

		BlockPos pos = hit.getBlockPos();
		// A filled bucket is not emptied onto a bridge emitter, and the click is cancelled with
		// PASS.
		if (PortalFluidCompatibility.isBridgeEmitter(destination, pos)) {
			cancel(event, InteractionResult.PASS);
			return;
		}
		BlockState state = destination.getBlockState(pos);
		// Fill a liquid container in place, otherwise place next to the hit face.
		BlockPos placePos = state.getBlock() instanceof LiquidBlockContainer ? pos : pos.relative(hit.getDirection());
		// The hit is rebuilt around the placement position so emptyContents acts there.
		BlockHitResult adjustedHit = new BlockHitResult(hit.getLocation(), hit.getDirection(), placePos, hit.isInside());
		if (bucket.emptyContents(player, destination, placePos, adjustedHit, held)) {
			// Runs only after a successful empty; outside instant-build the hand then gets an
			// empty bucket.
			bucket.checkExtraContent(player, destination, held, placePos);
			if (!player.getAbilities().instabuild) {
				player.setItemInHand(hand, new ItemStack(Items.BUCKET));
			}
			player.awardStat(Stats.ITEM_USED.get(bucket));
			cancel(event, InteractionResult.SUCCESS);
			player.swing(hand, true);
		}
	}

	private static boolean pickupRemoteFluid(
			ServerPlayer player,
			ServerLevel destination,
			BlockHitResult hit,
			InteractionHand hand,
			ItemStack held) {
		BlockPos pos = hit.getBlockPos();
		BlockState state = destination.getBlockState(pos);
		// Only blocks implementing BucketPickup can be drained, and an empty stack from
		// pickupBlock means nothing was taken.
		if (!(state.getBlock() instanceof BucketPickup pickup)) {
			return false;
		}

		ItemStack filled = pickup.pickupBlock(player, destination, pos, state);
		if (filled.isEmpty()) {
			return false;
		}
		pickup.getPickupSound(state).ifPresent(sound -> player.playSound(sound, 1.0F, 1.0F));
		player.awardStat(Stats.ITEM_USED.get(Items.BUCKET));
		if (!player.getAbilities().instabuild) {
			// createFilledResult keeps the rest of a stack of empty buckets and hands the filled
			// bucket over separately.
			player.setItemInHand(hand, ItemUtils.createFilledResult(held, player, filled));
		}
		return true;
	}

	/**
	 * Cancels either right-click event type with the given result; any other event type is left
	 * untouched.
	 */
	private static void cancel(PlayerInteractEvent event, InteractionResult result) {
		if (event instanceof PlayerInteractEvent.RightClickItem itemEvent) {
			itemEvent.setCanceled(true);
			itemEvent.setCancellationResult(result);
		} else if (event instanceof PlayerInteractEvent.RightClickBlock blockEvent) {
			blockEvent.setCanceled(true);
			blockEvent.setCancellationResult(result);
		}
	}

	/**
	 * One interaction, identified by game time and hand.
	 */
	private record BucketTransaction(long gameTime, InteractionHand hand) {
	}
}
