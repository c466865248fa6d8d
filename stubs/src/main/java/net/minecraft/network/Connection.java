// Plain stand-in for Minecraft 1.21.1's Connection, written from this mod's calls.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

// One end of a network connection; a client's channel is set up by connect below, which puts a
// 30-second read timeout in front of the connection itself.
public class Connection extends ChannelInboundHandlerAdapter {
    private static final NioEventLoopGroup NETWORK_WORKER_GROUP = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Client IO", true));
    private Channel channel;

    @Override public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
    }

    // A read timeout, like any other fault that reaches the connection, closes its channel.
    @Override public void exceptionCaught(ChannelHandlerContext context, Throwable cause) { context.channel().close(); }

    public Channel channel() { return channel; }
    public boolean isConnecting() { return channel == null; }
    public boolean isConnected() { return channel != null && channel.isOpen(); }
    public boolean isMemoryConnection() { return channel instanceof LocalChannel || channel instanceof LocalServerChannel; }
    public SocketAddress getRemoteAddress() { return channel == null ? null : channel.remoteAddress(); }

    // Connects to a server over TCP (plain NIO here, never epoll).
    public static ChannelFuture connect(InetSocketAddress address, boolean useEpoll, Connection connection) {
        return new Bootstrap().group(NETWORK_WORKER_GROUP).channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
            @Override protected void initChannel(Channel channel) {
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                channel.pipeline().addLast("packet_handler", connection);
            }
        }).connect(address.getAddress(), address.getPort());
    }
}
