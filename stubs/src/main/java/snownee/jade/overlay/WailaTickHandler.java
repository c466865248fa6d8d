// Plain stand-in for Jade's WailaTickHandler, written from this mod's calls.
package snownee.jade.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;
import snownee.jade.impl.ObjectDataCenter;
import snownee.jade.impl.WailaClientRegistration;

public class WailaTickHandler {
    private static final WailaTickHandler INSTANCE = new WailaTickHandler();

    public static WailaTickHandler instance() {
        return INSTANCE;
    }

    // Each client tick: traces what the player looks at and keeps the accessor the overlay shows for it.
    public void tickClient() {
        RayTracing.INSTANCE.fire();
        HitResult target = RayTracing.INSTANCE.getTarget();
        LocalPlayer player = Minecraft.getInstance().player;
        ObjectDataCenter.set(target == null || player == null ? null : WailaClientRegistration.INSTANCE.accessorFor(target, player));
    }
}
