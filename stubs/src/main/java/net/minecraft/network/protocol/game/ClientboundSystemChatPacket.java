// Plain stand-in for Minecraft 1.21.1's ClientboundSystemChatPacket, written from this mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundSystemChatPacket(Component content, boolean overlay) {}
