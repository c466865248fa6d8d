// Plain stand-in for Immersive Portals's ChunkLoader, written from this mod's calls.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

// A square of chunks around a center chunk in one dimension.
public record ChunkLoader(ResourceKey<Level> dimension, int x, int z, int radius) {
    public interface ChunkPosConsumer {
        void consume(ResourceKey<Level> dimension, int x, int z, int distanceToSource);
    }

    public static ChunkLoader around(ResourceKey<Level> dimension, Vec3 pos, int radius) {
        return new ChunkLoader(dimension, (int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4, radius);
    }

    public void foreachChunkPos(ChunkPosConsumer func) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                func.consume(dimension, x + dx, z + dz, Math.max(Math.abs(dx), Math.abs(dz)));
            }
        }
    }
}
