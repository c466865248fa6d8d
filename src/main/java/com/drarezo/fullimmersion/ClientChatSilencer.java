/*
 * Cancels incoming client chat messages whose plain text contains any of five fixed substrings, so
 * they never appear in chat.
 */
package com.drarezo.fullimmersion;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientChatSilencer {
	private ClientChatSilencer() {
	}

	@SubscribeEvent
	public static void onClientChat(ClientChatReceivedEvent event) {
		// Matching is case-sensitive and runs on the message's flattened text, so styling and
		// colour do not affect it.
		var message = event.getMessage().getString();
		if (message.contains("[Immersive Portals] Dimension Stack World Initialized")
				|| message.contains("[Neruina]: There are")
				|| message.contains("[Creeper] at (")
				|| message.contains("[Clear]")
				|| message.contains("[Try Resume]"))
			event.setCanceled(true);
	}
}
