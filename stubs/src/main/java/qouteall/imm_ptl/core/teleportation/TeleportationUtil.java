// Plain stand-in for Immersive Portals's TeleportationUtil, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

import java.util.Optional;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalUtils;

public class TeleportationUtil {
    public record Teleportation(Portal portal, Vec3 lastEyePos, Vec3 thisEyePos) {}

    // The portal the entity's eye went through between the two positions, if it may use it.
    public static Optional<Teleportation> findTeleportation(Entity entity, Vec3 lastEyePos, Vec3 thisEyePos) {
        return PortalUtils.raytracePortals(entity.level(), lastEyePos, thisEyePos, true,
                        portal -> portal.isPortalValid() && portal.canTeleportEntity(entity))
                .map(hit -> new Teleportation(hit.getFirst(), lastEyePos, thisEyePos));
    }
}
