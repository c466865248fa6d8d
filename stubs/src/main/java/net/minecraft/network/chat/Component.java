// Plain stand-in for Minecraft 1.21.1's Component, written from this mod's calls.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return new Literal(text); }

    record Literal(String text) implements Component {
        public String getString() { return text; }
    }
}
