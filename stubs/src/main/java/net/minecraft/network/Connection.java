// Plain stand-in for Minecraft 1.21.1's Connection, written from this mod's calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import java.net.SocketAddress;

// The client side of a network connection; its channel is set up by the initializer below,
// which puts a 30-second read timeout in front of the connection itself.
public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;

    @Override public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
    }

    // A read timeout, like any other fault that reaches the connection, closes its channel.
    @Override public void exceptionCaught(ChannelHandlerContext context, Throwable cause) { context.channel().close(); }

    public boolean isMemoryConnection() { return channel instanceof LocalChannel || channel instanceof LocalServerChannel; }
    public SocketAddress getRemoteAddress() { return channel == null ? null : channel.remoteAddress(); }

    public static ChannelInitializer<Channel> channelInitializer(Connection connection) {
        return new ChannelInitializer<Channel>() {
            @Override protected void initChannel(Channel channel) {
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                channel.pipeline().addLast("packet_handler", connection);
            }
        };
    }
}
