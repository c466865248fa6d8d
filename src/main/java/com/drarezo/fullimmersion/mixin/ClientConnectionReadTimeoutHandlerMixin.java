package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "net.minecraft.network.Connection$1", remap = false)
public abstract class ClientConnectionReadTimeoutHandlerMixin {
	// Extends Minecraft's vanilla 30-second client read timeout when FullImmersion's
	// config asks for a longer timeout.
	@ModifyConstant(
			method = "initChannel(Lio/netty/channel/Channel;)V",
			constant = @Constant(intValue = 30),
			// Skip silently if the constant is not present.
			require = 0
	)
	private int fullImmersion$extendClientReadTimeout(int vanillaTimeoutSeconds) {
		// The timeout is never shortened: a configured 10 keeps the vanilla 30, while a configured
		// 120 raises it to 120.
		return Math.max(vanillaTimeoutSeconds, FullImmersionConfig.READ_TIMEOUT_SECONDS.get());
	}
}
