// Plain stand-in for Immersive Portals's ClientTeleportationManager, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.collision.PortalCollisionHandler;
import qouteall.imm_ptl.core.portal.Portal;

// Moves the local player through a portal its eye went through during the last tick.
public class ClientTeleportationManager {
    private static Vec3 lastEyePos;
    // The request the client sends the server after each teleport; the host's connection delivers it.
    public static Consumer<TeleportationUtil.Teleportation> serverRequest = teleportation -> {};

    public static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            lastEyePos = null;
            return;
        }
        PortalCollisionHandler.update(player);
        Vec3 last = lastEyePos;
        lastEyePos = player.getEyePosition();
        if (last != null) TeleportationUtil.findTeleportation(player, last, lastEyePos).ifPresent(t -> teleportPlayer(t, 1.0F));
    }

    public static void teleportPlayer(TeleportationUtil.Teleportation teleportation, float partialTicks) {
        LocalPlayer player = Minecraft.getInstance().player;
        Portal portal = teleportation.portal();
        if (!switchWorld(portal.getDestDim())) return;
        player.setPos(portal.transformPoint(player.position()));
        player.setDeltaMovement(portal.transformLocalVec(player.getDeltaMovement()));
        lastEyePos = player.getEyePosition();
        serverRequest.accept(teleportation);
    }

    // Puts the local player at the position in the dimension without going through a portal.
    public static void forceTeleportPlayer(ResourceKey<Level> toDimension, Vec3 destination) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!switchWorld(toDimension)) return;
        player.setPos(destination);
        lastEyePos = player.getEyePosition();
    }

    private static boolean switchWorld(ResourceKey<Level> dimension) {
        Minecraft minecraft = Minecraft.getInstance();
        if (dimension.equals(minecraft.player.level().dimension())) return true;
        ClientLevel world = ClientWorldLoader.getOptionalWorld(dimension);
        if (world == null) return false;
        ClientWorldLoader.putWorld(minecraft.level, null);
        minecraft.level = world;
        minecraft.levelRenderer.setLevel(world);
        minecraft.player.setLevel(world);
        return true;
    }
}
