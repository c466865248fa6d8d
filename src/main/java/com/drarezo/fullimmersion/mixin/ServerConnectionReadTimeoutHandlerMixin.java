/*
 * Changes the read-timeout constant in the server connection listener's channel initializer.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the vanilla 30 second server read timeout to the configured value, never lowering it.
 */
@Mixin(targets = "net.minecraft.server.network.ServerConnectionListener$1", remap = false)
public abstract class ServerConnectionReadTimeoutHandlerMixin {
    /**
     * With require = 0, a missing 30 constant is skipped without error and the timeout stays as it
     * is. Example: a configured 120 gives 120, and 10 gives 30.
     */
    @ModifyConstant(method = "initChannel(Lio/netty/channel/Channel;)V",
            constant = @Constant(intValue = 30),
            require = 0)
    private int fullImmersion$extendServerReadTimeout(int vanillaTimeoutSeconds) {
        return Math.max(vanillaTimeoutSeconds,
                FullImmersionConfig.READ_TIMEOUT_SECONDS.get());
    }
}
