/*
 * Widens the keep-alive timeout of the server packet listeners to the configured number of
 * seconds, never below the vanilla 15000 ms.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = ServerCommonPacketListenerImpl.class, remap = false)
public abstract class ServerGamePacketListenerKeepAliveMixin {
    @ModifyConstant(method = "keepConnectionAlive()V", constant = @Constant(longValue = 15000L))
    private long fullImmersion$extendKeepAliveTimeout(long vanillaTimeoutMillis) {
        // The config value is in seconds. Example: 60 gives 60000 ms, while 5 stays at 15000.
        return Math.max(vanillaTimeoutMillis, FullImmersionConfig.KEEPALIVE_TIMEOUT_SECONDS.get() * 1000L);
    }
}
