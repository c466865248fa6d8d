// Plain stand-in for Immersive Portals's ClientTeleportationManager, written from this mod's calls.
package qouteall.imm_ptl.core.teleportation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.collision.PortalCollisionHandler;
import qouteall.imm_ptl.core.portal.Portal;

// Moves the local player through a portal its eye went through during the last tick.
public class ClientTeleportationManager {
    private static Vec3 lastEyePos;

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
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Portal portal = teleportation.portal();
        if (!portal.getDestDim().equals(player.level().dimension())) {
            ClientLevel world = ClientWorldLoader.getOptionalWorld(portal.getDestDim());
            if (world == null) return;
            ClientWorldLoader.putWorld(minecraft.level, null);
            minecraft.level = world;
            minecraft.levelRenderer.setLevel(world);
            player.setLevel(world);
        }
        player.setPos(portal.transformPoint(player.position()));
        player.setDeltaMovement(portal.transformLocalVec(player.getDeltaMovement()));
        lastEyePos = player.getEyePosition();
    }
}
