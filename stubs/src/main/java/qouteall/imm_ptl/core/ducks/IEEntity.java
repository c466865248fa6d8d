// Plain stand-in for Immersive Portals's IEEntity, written from this mod's calls.
package qouteall.imm_ptl.core.ducks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import qouteall.imm_ptl.core.collision.PortalCollisionHandler;

// Implemented by every entity: its portal collision state, null while it touches no portal.
public interface IEEntity {
    Map<IEEntity, PortalCollisionHandler> COLLISION_HANDLERS = Collections.synchronizedMap(new WeakHashMap<>());

    default PortalCollisionHandler ip_getPortalCollisionHandler() { return COLLISION_HANDLERS.get(this); }

    default void ip_setPortalCollisionHandler(PortalCollisionHandler handler) {
        if (handler == null) COLLISION_HANDLERS.remove(this);
        else COLLISION_HANDLERS.put(this, handler);
    }
}
