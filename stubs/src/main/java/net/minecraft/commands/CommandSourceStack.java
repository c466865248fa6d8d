// Plain stand-in for Minecraft 1.21.1's CommandSourceStack, written from this mod's calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

// Who runs a command: the server it runs on, its permission level, and where its replies go.
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, int permissionLevel, Consumer<Component> output) {
        this.server = server; this.permissionLevel = permissionLevel; this.output = output;
    }

    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.accept(message.get()); }
}
