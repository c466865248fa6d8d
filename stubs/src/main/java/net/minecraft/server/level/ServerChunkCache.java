// Plain stand-in for Minecraft 1.21.1's ServerChunkCache, written from this mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final List<Ticket<?>> regionTickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { super(level); }

    // Each ticket is kept with its type, centre chunk, radius and value.
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { regionTickets.add(new Ticket<>(type, pos, radius, value)); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { regionTickets.remove(new Ticket<>(type, pos, radius, value)); }

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value) {}
}
