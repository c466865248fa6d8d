// Plain stand-in for Minecraft 1.21.1's Connection, written from this mod's calls.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.ReadTimeoutHandler;

// The client side of a network connection; its channel is set up by the initializer below,
// which puts a 30-second read timeout in front of the connection itself.
public class Connection extends ChannelInboundHandlerAdapter {
    public static ChannelInitializer<Channel> channelInitializer(Connection connection) {
        return new ChannelInitializer<Channel>() {
            @Override protected void initChannel(Channel channel) {
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                channel.pipeline().addLast("packet_handler", connection);
            }
        };
    }
}
