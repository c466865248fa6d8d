/*
 * Checks the mod's network timeouts. A player who never answers keep-alives is dropped at 240 000
 * ms on a controlled clock while one who answers stays. Read-timeout handlers are raised to 120
 * 000 ms, and when a timeout is forced on every channel, only a loopback player who joined with
 * local suppression off is disconnected. The clock and the config are restored in finally blocks.
 */
package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class NetworkTimeoutsTest extends HostTest {
    @Test
    void anUnansweredKeepAliveDisconnectsAfterTheConfiguredTimeNotFifteenSeconds() {
        // A one-element array lets the clock lambda read the time the loop sets.
        long[] now = {0};
        LongSupplier clock = Util.timeSource;
        try {
            // timeSource gives nanoseconds, so milliseconds are multiplied by 1 000 000.
            Util.timeSource = () -> now[0] * 1_000_000L;
            // The client's own player answers every challenge; the second player never does.
            ServerPlayer answering = Host.addPlayer(Level.OVERWORLD, new Vec3(0, 64, 0), 0, 0);
            ServerPlayer silent = Host.addPlayer(Level.OVERWORLD, new Vec3(4, 64, 0), 0, 0);
            List<Boolean> disconnected = new ArrayList<>();
            // One tick at each time, 120 000, 239 999 and 240 000 ms; only the last is past the
            // disconnect point.
            for (long millis : new long[] {120_000, 239_999, 240_000}) {
                now[0] = millis;
                Host.tick(1);
                disconnected.add(silent.connection.isDisconnected());
            }
            assertEquals(List.of(false, false, true), disconnected);
            assertFalse(answering.connection.isDisconnected());
        } finally {
            Util.timeSource = clock;
        }
    }

    // The stall outlasts the channel's read timeout: netty's handler, where the channel still has one, times out on its own loop.
    private static void stall(Channel channel) throws Exception {
        // readTimedOut is protected in ReadTimeoutHandler, so it is reached by reflection.
        Method timedOut = ReadTimeoutHandler.class.getDeclaredMethod("readTimedOut", ChannelHandlerContext.class);
        timedOut.setAccessible(true);
        // Runs on the channel's own event loop, as netty pipeline handlers run; get waits at most
        // 5 seconds and throws if the call has not finished.
        channel.eventLoop().submit(() -> {
            ChannelHandlerContext context = channel.pipeline().context("timeout");
            // A channel whose pipeline has no "timeout" handler is left alone.
            return context == null ? null : timedOut.invoke(context.handler(), context);
        }).get(5, TimeUnit.SECONDS);
    }

    @Test
    void aStallPastTheRaisedReadTimeoutClosesALoopbackConnectionOnlyWhileLocalSuppressionIsOff() throws Exception {
        boolean suppress = FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.get();
        try {
            // The client's own player joins with suppression off, treated as a remote player is; a second player with it on.
            FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.set(false);
            ServerPlayer exposed = Host.addPlayer(Level.OVERWORLD, new Vec3(0, 64, 0), 0, 0);
            FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.set(true);
            ServerPlayer kept = Host.addPlayer(Level.OVERWORLD, new Vec3(4, 64, 0), 0, 0);
            // A tick lets both joins settle before the channels are read.
            Host.tick(1);
            List<Channel> channels = new ArrayList<>();
            // List.copyOf takes a snapshot, so the list is not iterated while the server changes
            // it.
            for (Connection connection : List.copyOf(Host.server().getConnection().getConnections())) {
                if (connection.isConnected()) channels.add(connection.channel());
            }
            // The client end of the loopback connection is stalled as well.
            channels.add(Minecraft.getInstance().getConnection().getConnection().channel());
            // Channels without a "timeout" handler are filtered out; exactly two keep one, each
            // raised to 120 000 ms.
            assertEquals(List.of(120_000L, 120_000L), channels.stream().map(c -> (ReadTimeoutHandler) c.pipeline().get("timeout"))
                    .filter(Objects::nonNull).map(ReadTimeoutHandler::getReaderIdleTimeInMillis).toList());
            for (Channel channel : channels) stall(channel);
            Host.tick(1);
            // The forced timeouts leave only the player who joined with suppression on.
            assertEquals(List.of(kept), Host.server().getPlayerList().getPlayers());
            assertTrue(exposed.connection.isDisconnected());
        } finally {
            // Restores the option's value from before the test.
            FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.set(suppress);
        }
    }
}
