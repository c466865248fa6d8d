// Plain stand-in for Immersive Portals's ChunkVisibility, written from this mod's calls.
package qouteall.imm_ptl.core.chunk_loading;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.IPGlobal;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

// Which chunks a player needs: the player's own surroundings and the destinations of nearby portals.
public class ChunkVisibility {
    public static final int PLAYER_RADIUS = 8, PORTAL_SEARCH_CHUNKS = 16, GLOBAL_PORTAL_SEARCH_CHUNKS = 32;

    public static List<Portal> getNearbyPortals(ServerLevel world, Vec3 pos, Predicate<Portal> predicate,
            int radiusChunks, int radiusChunksForGlobalPortals) {
        List<Portal> result = new ArrayList<>(McHelper.findEntitiesRough(Portal.class, world, pos, radiusChunks, predicate));
        for (Portal portal : GlobalPortalStorage.getGlobalPortals(world)) {
            if (predicate.test(portal) && portal.getDistanceToNearestPointInPortal(pos) <= radiusChunksForGlobalPortals * 16) {
                result.add(portal);
            }
        }
        return result;
    }

    public static void foreachBaseChunkLoaders(ServerPlayer player, Consumer<ChunkLoader> func) {
        ServerLevel world = player.serverLevel();
        // The player's own square is a fixed eight chunks in this stub, while Immersive Portals
        // sizes it by the server's view distance.
        func.accept(ChunkLoader.around(world.dimension(), player.position(), PLAYER_RADIUS));
        int radius = Math.min(PLAYER_RADIUS, IPGlobal.indirectLoadingRadiusCap);
        for (Portal portal : getNearbyPortals(world, player.position(), p -> p.isPortalValid() && p.isVisible(),
                PORTAL_SEARCH_CHUNKS, GLOBAL_PORTAL_SEARCH_CHUNKS)) {
            func.accept(ChunkLoader.around(portal.getDestDim(), portal.getDestPos(), radius));
        }
    }
}
