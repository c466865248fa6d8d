// Plain stand-in for Immersive Portals's MixinLevelRenderer, written from this mod's calls.
package qouteall.imm_ptl.core.mixin.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import qouteall.imm_ptl.core.render.context_management.PortalRendering;

@Mixin(value = LevelRenderer.class, remap = false)
public class MixinLevelRenderer {
    // No glow outlines are drawn for entities while a portal's content is rendered.
    @Redirect(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Minecraft;shouldEntityAppearGlowing(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean redirectGlowing(Minecraft minecraft, Entity entity) {
        return !PortalRendering.isRendering() && minecraft.shouldEntityAppearGlowing(entity);
    }
}
