// Plain stand-in for Minecraft 1.21.1's ServerConnectionListener, written from this mod's calls.
package net.minecraft.server.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.timeout.ReadTimeoutHandler;
import net.minecraft.network.Connection;

public class ServerConnectionListener {
    // Sets up each accepted channel: a 30-second read timeout in front of the connection that handles it.
    public ChannelInitializer<Channel> channelInitializer() {
        return new ChannelInitializer<>() {
            @Override protected void initChannel(Channel channel) {
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                channel.pipeline().addLast("packet_handler", new Connection());
            }
        };
    }
}
