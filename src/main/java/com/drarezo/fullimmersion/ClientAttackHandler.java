package com.drarezo.fullimmersion;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Takes over the attack key when the view ray reaches an entity or block through a portal: portal
 * melee is sent to the server, portal block breaking is handled client-side. Everything else is left
 * to vanilla.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientAttackHandler {
	private ClientAttackHandler() {
	}

	@SubscribeEvent
	public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isAttack() || !FullImmersionConfig.PLAYER_MELEE.get())
			return;
		Minecraft minecraft = Minecraft.getInstance();
		Player player = minecraft.player;
		// No portal handling while a screen is open or for spectators.
		if (player == null || minecraft.screen != null || player.isSpectator())
			return;

		// Entity attacks use entity reach, and block breaking below uses block reach.
		double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
		Optional<PortalEntityRaycast.EntityHit> target = PortalEntityRaycast.traceFromView(player, reach,
				entity -> entity.isAttackable() && entity != player);
		boolean attacksThroughPortal = target.isPresent() && target.get().crossedPortal();
		// Block breaking through a portal is checked only when no entity is hit through a portal.
		// A directly hit entity does not prevent it.
		if (!attacksThroughPortal) {
			double blockReach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
			Optional<PortalEntityRaycast.BlockPortalHit> blockTarget = PortalEntityRaycast
					.traceBlockFromView(player, blockReach);
			if (blockTarget.isPresent() && blockTarget.get().crossedPortal()) {
				event.setCanceled(true);
				// The vanilla swing is suppressed because the attack is handled here.
				event.setSwingHand(false);
				PortalBlockBreakingClient.begin(event.getHand());
				return;
			}
		}
		if (!attacksThroughPortal)
			return;

		event.setCanceled(true);
		event.setSwingHand(false);
		// Capture the attack strength before the swing resets the cooldown, and send it with the request.
		float attackStrength = player.getAttackStrengthScale(0.5F);
		player.swing(event.getHand());
		// Reset locally as well, so the client cooldown matches the attack just sent.
		player.resetAttackStrengthTicker();
		FullImmersionNetwork.requestPortalAttack(attackStrength);
	}
}
