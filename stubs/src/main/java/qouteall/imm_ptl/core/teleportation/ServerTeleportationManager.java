// Plain stand-in for Immersive Portals's ServerTeleportationManager, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.collision.PortalCollisionHandler;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

// Moves entities whose eye went through a portal during the last tick; players are moved as their client reports.
public class ServerTeleportationManager {
    private static final Map<MinecraftServer, ServerTeleportationManager> MANAGERS = new WeakHashMap<>();
    private final MinecraftServer server;
    private final Map<Entity, Vec3> lastEyePos = new WeakHashMap<>();

    private ServerTeleportationManager(MinecraftServer server) { this.server = server; }

    public static synchronized ServerTeleportationManager of(MinecraftServer server) {
        return MANAGERS.computeIfAbsent(server, ServerTeleportationManager::new);
    }

    public void tick() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Portal || entity.isRemoved()) continue;
                PortalCollisionHandler.update(entity);
                Vec3 last = lastEyePos.put(entity, entity.getEyePosition());
                if (last == null || entity.isPassenger()) continue;
                TeleportationUtil.findTeleportation(entity, last, entity.getEyePosition()).ifPresent(t -> {
                    // Unlike Immersive Portals, whose server leaves player teleports to the
                    // request the client sends, this stub also moves a server player here on its
                    // own tick, as if the client had reported the crossing.
                    if (entity instanceof ServerPlayer player) {
                        onPlayerTeleportedInClient(player, level.dimension(), last, t.portal().getUUID());
                    } else {
                        teleport(entity, t.portal());
                    }
                });
            }
        }
    }

    public void onPlayerTeleportedInClient(ServerPlayer player, ResourceKey<Level> dimensionBefore, Vec3 oldEyePos, UUID portalId) {
        ServerLevel from = server.getLevel(dimensionBefore);
        if (from == null || player.level() != from) return;
        Portal portal = from.getEntity(portalId) instanceof Portal p ? p : GlobalPortalStorage.getGlobalPortals(from).stream()
                .filter(p -> p.getUUID().equals(portalId)).findFirst().orElse(null);
        if (portal == null || !portal.canTeleportEntity(player) || portal.getDistanceToNearestPointInPortal(oldEyePos) > 20) return;
        teleport(player, portal);
    }

    // Puts the player at the position in the dimension without going through a portal, as a command does.
    public void forceTeleportPlayer(ServerPlayer player, ResourceKey<Level> dimensionTo, Vec3 newPos) {
        if (!player.level().dimension().equals(dimensionTo)) changeEntityDimension(player, dimensionTo, newPos, false);
        player.setPos(newPos);
        lastEyePos.put(player, player.getEyePosition());
    }

    private void teleport(Entity entity, Portal portal) {
        Vec3 pos = portal.transformPoint(entity.position());
        Vec3 motion = portal.transformLocalVec(entity.getDeltaMovement());
        Entity moved = entity.level().dimension().equals(portal.getDestDim())
                ? entity : changeEntityDimension(entity, portal.getDestDim(), pos, !(entity instanceof ServerPlayer));
        if (moved == null) return;
        moved.setPos(pos);
        moved.setDeltaMovement(motion);
        lastEyePos.put(moved, moved.getEyePosition());
        portal.onEntityTeleportedOnServer(moved);
    }

    // Puts the entity into the other level at the position; a recreated entity is a fresh copy and the old one is removed.
    public Entity changeEntityDimension(Entity entity, ResourceKey<Level> dimensionTo, Vec3 newPosition, boolean recreate) {
        ServerLevel to = server.getLevel(dimensionTo);
        Entity copy = recreate ? entity.getType().create(to) : null;
        if (to == null || recreate && copy == null) return null;
        if (copy == null) {
            ((ServerLevel) entity.level()).removeEntityForDimensionChange(entity);
            entity.setLevel(to);
            entity.setPos(newPosition);
            to.addFreshEntity(entity);
            return entity;
        }
        copy.restoreFrom(entity);
        copy.setPos(newPosition);
        entity.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        to.addFreshEntity(copy);
        return copy;
    }

    // The vehicle goes to the position and its passengers go with it, riding it again on arrival.
    public void teleportVehicleAcrossDimensions(Entity vehicle, ResourceKey<Level> dimensionTo, Vec3 position) {
        List<Entity> passengers = new ArrayList<>(vehicle.getPassengers());
        passengers.forEach(Entity::stopRiding);
        Entity moved = vehicle.level().dimension().equals(dimensionTo) ? vehicle : changeEntityDimension(vehicle, dimensionTo, position, true);
        if (moved == null) return;
        moved.setPos(position);
        for (Entity passenger : passengers) {
            Entity rider = passenger.level().dimension().equals(dimensionTo)
                    ? passenger : changeEntityDimension(passenger, dimensionTo, position, !(passenger instanceof ServerPlayer));
            if (rider != null) rider.startRiding(moved);
        }
    }
}
