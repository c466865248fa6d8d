package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Connection.class, remap = false)
public abstract class ConnectionLocalReadTimeoutMixin {
	@Shadow
	public abstract boolean isMemoryConnection();

	@Shadow
	public abstract SocketAddress getRemoteAddress();

	// A read timeout reaches the connection as an exception and disconnects it; while the setting
	// is on, an in-memory or loopback connection stays open through a stall.
	@Inject(method = "exceptionCaught(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Throwable;)V", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$keepLocalConnectionOnReadTimeout(ChannelHandlerContext context, Throwable cause, CallbackInfo ci) {
		if (FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.get()
				&& cause instanceof ReadTimeoutException
				&& (this.isMemoryConnection() || this.getRemoteAddress() instanceof InetSocketAddress address
				&& address.getAddress() != null && address.getAddress().isLoopbackAddress())) {
			ci.cancel();
		}
	}
}
