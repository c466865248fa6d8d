// Plain stand-in for Minecraft 1.21.1's ServerChunkCache, written from this mod's calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) { super(level); }
}
