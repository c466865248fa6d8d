package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class ChatSilencerTest extends HostTest {
    @Test
    void messagesWithASilencedFragmentAreCancelledOthersShown() {
        List<String> messages = List.of("[Immersive Portals] Dimension Stack World Initialized", "<Steve> [Neruina]: There are 3 ticking entities",
                "[Creeper] at (1, 2, 3)", "Done [Clear]", "[Try Resume] now", "[Immersive Portals] Portal created", "<Steve> hello");
        assertEquals(List.of(true, true, true, true, true, false, false), messages.stream()
                .map(m -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(Component.literal(m))).isCanceled()).toList());
    }
}
