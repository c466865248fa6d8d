// Plain stand-in for Immersive Portals's GlobalPortalStorage, written from this mod's calls.
package qouteall.imm_ptl.core.portal.global_portals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;
import qouteall.imm_ptl.core.portal.Portal;

// Each level's global portals: portals that are not entities in the level and are found anywhere in it.
public class GlobalPortalStorage {
    private static final Map<Level, GlobalPortalStorage> STORAGES = new WeakHashMap<>();
    public final List<Portal> data = new ArrayList<>();

    public static synchronized GlobalPortalStorage get(Level level) {
        return STORAGES.computeIfAbsent(level, l -> new GlobalPortalStorage());
    }

    public static List<Portal> getGlobalPortals(Level level) { return get(level).data; }

    public void addPortal(Portal portal) {
        portal.isGlobalPortal = true;
        data.add(portal);
    }
}
