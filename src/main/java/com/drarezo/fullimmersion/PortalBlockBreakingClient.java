/*
 * Holds the client's state for breaking a block seen through a portal and keeps server requests
 * flowing while attack is held. begin arms the state and sends the first request. Each client tick
 * while armed either swings, plays a hit sound and re-sends the request, or sends a stop and
 * resets everything. Progress packets arrive through updateProgress, and the getters expose the
 * resulting stage and fraction.
 */
package com.drarezo.fullimmersion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side state and input gate for visually progressive block breaking through portals.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class PortalBlockBreakingClient {
	private static boolean active;
	private static InteractionHand hand = InteractionHand.MAIN_HAND;
	private static float destroyProgress;
	private static int destroyStage = -1;
	private static ResourceKey<Level> targetDimension;
	private static BlockPos targetPos;
	private static int soundTicker;

	private PortalBlockBreakingClient() {
	}

	public static void begin(InteractionHand interactionHand) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Creative players never become active, so no tick loop follows, although the request
		// below is still sent.
		active = player != null && !player.isCreative();
		hand = interactionHand;
		destroyProgress = 0.0F;
		destroyStage = -1;
		soundTicker = 0;
		FullImmersionNetwork.requestPortalBlockBreak(hand);
	}

	/**
	 * A negative stage resets only when it names the current target, so a reset for another block
	 * or dimension leaves progress intact. A non-negative stage always replaces the target.
	 */
	public static void updateProgress(ResourceKey<Level> dimension, BlockPos pos, int stage) {
		if (stage < 0) {
			if (dimension.equals(targetDimension) && pos.equals(targetPos)) {
				destroyProgress = 0.0F;
				destroyStage = -1;
				targetDimension = null;
				targetPos = null;
			}
			return;
		}

		targetDimension = dimension;
		targetPos = pos.immutable();
		destroyStage = stage;
		// Stage 0 gives 0.1, stage 4 gives 0.5, and stage 9 or above clamps to 1.0.
		destroyProgress = Math.min(1.0F, (stage + 1) / 10.0F);
	}

	public static boolean isActive() {
		return active;
	}

	public static float getDestroyProgress() {
		return destroyProgress;
	}

	public static int getDestroyStage() {
		return destroyStage;
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		if (!active) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		// Breaking continues only while attack is held with no screen open and the player is not a
		// spectator; every other case falls through to the stop below.
		if (minecraft.player != null && minecraft.screen == null && !minecraft.player.isSpectator() && minecraft.options.keyAttack.isDown()) {
			minecraft.player.swing(hand);
			playHitSound(minecraft);
			FullImmersionNetwork.requestPortalBlockBreak(hand);
			return;
		}

		// The stop request needs a player, but the local state is reset either way.
		if (minecraft.player != null) {
			FullImmersionNetwork.stopPortalBlockBreak(hand);
		}
		active = false;
		destroyProgress = 0.0F;
		destroyStage = -1;
		targetDimension = null;
		targetPos = null;
	}

	private static void playHitSound(Minecraft minecraft) {
		// The pre-increment makes the sound play when the ticker reaches 4, 8, 12 and so on, so
		// every fourth held tick after begin resets it to 0.
		if (++soundTicker % 4 != 0) {
			return;
		}

		double reach = minecraft.player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
		PortalEntityRaycast.traceBlockFromView(minecraft.player, reach).ifPresent(hit -> {
			BlockPos pos = hit.hit().getBlockPos();
			BlockState state = hit.level().getBlockState(pos);
			if (state.isAir()) {
				return;
			}

			SoundType sound = state.getSoundType(hit.level(), pos, minecraft.player);
			// The sound is placed at the hit point mapped back through the portal, where the block
			// appears on the player's side.
			Vec3 apparent = hit.inverseTransformPointToSource(hit.hit().getLocation());
			minecraft.level.playLocalSound(
					apparent.x,
					apparent.y,
					apparent.z,
					sound.getHitSound(),
					SoundSource.BLOCKS,
					(sound.getVolume() + 1.0F) / 8.0F,
					sound.getPitch() * 0.5F,
					false);
		});
	}
}
