// Plain stand-in for Minecraft 1.21.1's ChatComponent, written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

// The client's chat: every message added, oldest first.
public class ChatComponent {
    public final List<Component> allMessages = new ArrayList<>();

    public void addMessage(Component message) {
        allMessages.add(message);
    }
}
