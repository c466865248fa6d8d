// Plain stand-in for Immersive Portals's McHelper, written from this mod's calls.
package qouteall.imm_ptl.core;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class McHelper {
    // Entities of the class in the full chunk columns within radiusInChunks of the center chunk;
    // the radius is at least 1 and at most 32 chunks.
    public static <T extends Entity> List<T> findEntitiesRough(
            Class<T> type, Level level, Vec3 center, int radiusInChunks, Predicate<T> predicate) {
        radiusInChunks = Math.min(Math.max(radiusInChunks, 1), 32);
        int cx = (int) Math.floor(center.x) >> 4, cz = (int) Math.floor(center.z) >> 4;
        AABB area = new AABB((cx - radiusInChunks) * 16, -1.0E9, (cz - radiusInChunks) * 16,
                (cx + radiusInChunks + 1) * 16, 1.0E9, (cz + radiusInChunks + 1) * 16);
        return level.getEntitiesOfClass(type, area, predicate);
    }
}
