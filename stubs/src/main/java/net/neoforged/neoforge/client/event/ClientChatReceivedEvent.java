// Plain stand-in for NeoForge's ClientChatReceivedEvent, written from this mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    // A message from the game itself rather than from a player (an overlay one would show above the hotbar).
    public static class System extends ClientChatReceivedEvent {
        public System(Component message, boolean overlay) {
            super(message);
        }
    }
}
