/*
 * Sends seven system messages to one player and expects the client chat to keep only the two
 * without a silenced fragment, in their original order.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class ChatSilencerTest extends HostTest {
    @Test
    void messagesWithASilencedFragmentAreCancelledOthersShown() {
        ServerPlayer player = Host.addPlayer(Level.OVERWORLD, new Vec3(0.5, 64, 0.5), 0, 0);
        // The two Immersive Portals lines share a prefix but only the first is expected to go, so
        // matching is not by tag alone. Fragments after a chat name or at the end are expected to
        // be dropped too.
        for (String message : List.of("[Immersive Portals] Dimension Stack World Initialized", "<Steve> [Neruina]: There are 3 ticking entities",
                "[Creeper] at (1, 2, 3)", "Done [Clear]", "[Try Resume] now", "[Immersive Portals] Portal created", "<Steve> hello")) {
            player.sendSystemMessage(Component.literal(message));
        }
        // One tick lets the messages reach the client chat before it is read.
        Host.tick(1);
        assertEquals(List.of("[Immersive Portals] Portal created", "<Steve> hello"),
                Minecraft.getInstance().gui.getChat().allMessages.stream().map(Component::getString).toList());
    }
}
