// Plain stand-in for Immersive Portals's ImmPtlChunkTickets, written from this mod's calls.
package qouteall.imm_ptl.core.chunk_loading;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import qouteall.imm_ptl.core.IPGlobal;

// The chunks of each level held loaded for the players' chunk loaders, their own and those through portals.
public class ImmPtlChunkTickets {
    private static final Map<ServerLevel, ImmPtlChunkTickets> TICKETS = new WeakHashMap<>();
    private final Set<Long> chunks = new HashSet<>();

    public static synchronized ImmPtlChunkTickets get(ServerLevel level) {
        return TICKETS.computeIfAbsent(level, l -> new ImmPtlChunkTickets());
    }

    public int getLoadedChunkNum() { return chunks.size(); }

    public static void tick(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) get(level).chunks.clear();
        if (!IPGlobal.activeLoading) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ChunkVisibility.foreachBaseChunkLoaders(player, loader -> {
                ServerLevel level = server.getLevel(loader.dimension());
                if (level == null) return;
                Set<Long> chunks = get(level).chunks;
                loader.foreachChunkPos((dimension, x, z, distance) -> chunks.add((long) x << 32 ^ (long) z & 0xffffffffL));
            });
        }
    }
}
