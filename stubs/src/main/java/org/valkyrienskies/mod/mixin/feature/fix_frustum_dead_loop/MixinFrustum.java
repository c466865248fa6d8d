// Plain stand-in for Valkyrien Skies' MixinFrustum, written from this mod's calls.
package org.valkyrienskies.mod.mixin.feature.fix_frustum_dead_loop;

import net.minecraft.client.renderer.culling.Frustum;
import org.spongepowered.asm.mixin.Mixin;

// Valkyrien Skies' mixin on the view frustum, with Frustum as its only target; the stand-in adds nothing to it.
@Mixin(value = Frustum.class, remap = false)
public abstract class MixinFrustum {}
