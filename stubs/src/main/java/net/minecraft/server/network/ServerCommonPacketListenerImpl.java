// Plain stand-in for Minecraft 1.21.1's ServerCommonPacketListenerImpl, written from this mod's calls.
package net.minecraft.server.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.Util;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

// Keeps the connection alive: a challenge goes out when 15 s have passed since the last one, and a
// challenge still unanswered after another 15 s disconnects. Sent packets are kept in order.
// Each challenge also crosses the connection's channel.
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    public final List<Object> sentPackets = new ArrayList<>();
    protected long keepAliveTime = Util.getMillis();
    protected boolean keepAlivePending, disconnected;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void tick() { keepConnectionAlive(); }

    protected void keepConnectionAlive() {
        long now = Util.getMillis();
        if (now - keepAliveTime >= 15000L) {
            if (keepAlivePending) disconnected = true;
            else {
                keepAlivePending = true;
                keepAliveTime = now;
                if (connection.isConnected()) connection.channel().writeAndFlush(Unpooled.copyLong(now));
            }
        }
    }

    public void handleKeepAlive() { keepAlivePending = false; }

    public boolean isDisconnected() { return disconnected; }

    public void send(Object packet) { if (!disconnected) sentPackets.add(packet); }
}
