// Plain stand-in for Minecraft 1.21.1's Gui, written from this mod's calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
