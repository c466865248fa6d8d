/*
 * Lets MixinSquared cancel Valkyrien Skies' frustum mixin, but only when its sole target is the
 * vanilla client Frustum class. Any other mixin, or a longer target list, is left alone.
 */
package com.drarezo.fullimmersion;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.List;

/**
 * Cancels Valkyrien Skies' frustum mixin when it is applied to vanilla's
 * Frustum class.
 */
public final class ValkyrienSkiesFrustumMixinCanceller implements MixinCanceller {
    private static final String VS_FRUSTUM_MIXIN =
            "org.valkyrienskies.mod.mixin.feature.fix_frustum_dead_loop.MixinFrustum";
    private static final String FRUSTUM_TARGET = "net.minecraft.client.renderer.culling.Frustum";

    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        return VS_FRUSTUM_MIXIN.equals(mixinClassName)
                && targetClassNames.size() == 1
                && FRUSTUM_TARGET.equals(targetClassNames.get(0));
    }
}
