// Plain stand-in for Immersive Portals's MixinLevelRenderer, written from this mod's calls.
package qouteall.imm_ptl.core.mixin.client.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import qouteall.imm_ptl.core.IPCGlobal;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(value = LevelRenderer.class, remap = false)
public class MixinLevelRenderer {
    // No glow outlines are drawn for entities while a portal's content is rendered.
    @Redirect(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;shouldEntityAppearGlowing(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean redirectGlowing(Minecraft minecraft, Entity entity) {
        return !PortalRendering.isRendering() && minecraft.shouldEntityAppearGlowing(entity);
    }

    // The portals' views are drawn once the level's own opaque content is.
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void onBeforeTranslucent(Camera camera, Matrix4f view, Matrix4f projection, CallbackInfo ci) {
        IPCGlobal.renderer.onBeforeTranslucentRendering(view);
    }
}
