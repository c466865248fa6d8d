// Plain stand-in for Minecraft 1.21.1's TicketType, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.util.Unit;

public class TicketType<T> {
    public static final TicketType<Unit> START = new TicketType<>("start");
    private final String name;

    private TicketType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
