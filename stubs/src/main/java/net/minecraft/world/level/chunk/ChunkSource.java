// Plain stand-in for Minecraft 1.21.1's ChunkSource, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    protected final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ChunkSource(Level level) { this.level = level; }

    // With load false an absent chunk stays absent and null is returned.
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null && load) chunks.put(ChunkPos.asLong(x, z), chunk = new LevelChunk());
        return chunk;
    }

    public int getLoadedChunksCount() { return chunks.size(); }

    // Drops every chunk with its blocks and block entities.
    public void clear() { chunks.clear(); }
}
