// Plain stand-in for Minecraft 1.21.1's ServerConnectionListener, written from this mod's calls.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerConnectionListener {
    private static final NioEventLoopGroup SERVER_EVENT_GROUP = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Server IO", true));
    private final MinecraftServer server;
    private final List<ChannelFuture> channels = Collections.synchronizedList(new ArrayList<>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    public ServerConnectionListener(MinecraftServer server) { this.server = server; }

    // Listens on the address and port; each accepted channel gets a 30-second read timeout in front of its own connection.
    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        channels.add(new ServerBootstrap().group(SERVER_EVENT_GROUP).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<Channel>() {
            @Override protected void initChannel(Channel channel) {
                // Only the timeout and the connection are added here, with none of the game's
                // frame, decode or encode handlers.
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                Connection connection = new Connection();
                connections.add(connection);
                channel.pipeline().addLast("packet_handler", connection);
            }
        }).localAddress(address, port).bind().syncUninterruptibly());
    }

    public void stop() {
        for (ChannelFuture channel : List.copyOf(channels)) channel.channel().close().syncUninterruptibly();
    }

    // A connection whose channel has closed is dropped, and the player it carried leaves the game.
    public void tick() {
        // Unlike the game, connected ones are not ticked here, and a closed one's player is
        // removed directly rather than through the connection's own disconnect handling.
        for (Connection connection : List.copyOf(connections)) {
            if (connection.isConnecting() || connection.isConnected()) continue;
            connections.remove(connection);
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
                if (player.connection.connection != connection) continue;
                player.connection.disconnected = true;
                server.getPlayerList().remove(player);
            }
        }
    }

    public List<Connection> getConnections() { return connections; }
}
