package com.drarezo.fullimmersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.minecraft.Util;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.Test;

class NetworkTimeoutsTest extends HostTest {
    @Test
    void anUnansweredKeepAliveDisconnectsAfterTheConfiguredTimeNotFifteenSeconds() {
        long[] now = {0};
        LongSupplier clock = Util.timeSource;
        try {
            Util.timeSource = () -> now[0] * 1_000_000L;
            // The client's own player answers every challenge; the second player never does.
            ServerPlayer answering = Host.addPlayer(Level.OVERWORLD, new Vec3(0, 64, 0), 0, 0);
            ServerPlayer silent = Host.addPlayer(Level.OVERWORLD, new Vec3(4, 64, 0), 0, 0);
            List<Boolean> disconnected = new ArrayList<>();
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

    // A channel set up by the initializer whose peer is at host.
    private static EmbeddedChannel embedded(ChannelInitializer<Channel> initializer, String host) {
        return new EmbeddedChannel(initializer) {
            @Override protected SocketAddress remoteAddress0() { return new InetSocketAddress(host, 25565); }
        };
    }

    private static boolean survivesReadTimeout(Channel channel) throws InterruptedException {
        channel.pipeline().fireExceptionCaught(ReadTimeoutException.INSTANCE);
        // An embedded channel handles it at once; a local one on its event loop, which then runs the empty task.
        if (!(channel instanceof EmbeddedChannel)) channel.eventLoop().submit(() -> { }).sync();
        return channel.isOpen();
    }

    private static long timeout(Channel channel) {
        return ((ReadTimeoutHandler) channel.pipeline().get("timeout")).getReaderIdleTimeInMillis();
    }

    @Test
    void channelsGetTheConfiguredReadTimeoutWhichOnlyRemoteConnectionsStillObey() throws InterruptedException {
        DefaultEventLoopGroup group = new DefaultEventLoopGroup(1);
        try {
            LocalAddress address = new LocalAddress("network-timeouts-test");
            new ServerBootstrap().group(group).channel(LocalServerChannel.class).childHandler(new ServerConnectionListener().channelInitializer()).bind(address).sync();
            Channel memory = new Bootstrap().group(group).channel(LocalChannel.class).handler(Connection.channelInitializer(new Connection())).connect(address).sync().channel();
            EmbeddedChannel remote = embedded(new ServerConnectionListener().channelInitializer(), "203.0.113.7");
            EmbeddedChannel loopback = embedded(Connection.channelInitializer(new Connection()), "127.0.0.1");
            assertEquals(List.of(120_000L, 120_000L, 120_000L), List.of(timeout(memory), timeout(remote), timeout(loopback)));
            assertEquals(List.of(true, false, true), List.of(survivesReadTimeout(memory), survivesReadTimeout(remote), survivesReadTimeout(loopback)));
            boolean suppress = FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.get();
            try {
                FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.set(false);
                assertFalse(survivesReadTimeout(embedded(Connection.channelInitializer(new Connection()), "127.0.0.1")));
            } finally {
                FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.set(suppress);
            }
        } finally {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }
}
