package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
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
	// is on, an in-memory or loopback connection does not disconnect on it.
	@Inject(method = "exceptionCaught(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Throwable;)V", at = @At("HEAD"), cancellable = true)
	private void fullImmersion$keepLocalConnectionOnReadTimeout(ChannelHandlerContext context, Throwable cause, CallbackInfo ci) {
		if (cause instanceof ReadTimeoutException && this.fullImmersion$suppressesReadTimeouts()) {
			ci.cancel();
		}
	}

	// Netty's read timeout handler closes the channel itself after that exception, so a local
	// connection drops the handler as soon as it is active and stays open through a stall.
	@Inject(method = "channelActive(Lio/netty/channel/ChannelHandlerContext;)V", at = @At("TAIL"))
	private void fullImmersion$dropLocalReadTimeout(ChannelHandlerContext context, CallbackInfo ci) {
		if (this.fullImmersion$suppressesReadTimeouts() && context.pipeline().get("timeout") != null) {
			context.pipeline().remove("timeout");
		}
	}

	@Unique
	private boolean fullImmersion$suppressesReadTimeouts() {
		return FullImmersionConfig.SUPPRESS_LOCAL_READ_TIMEOUTS.get()
				&& (this.isMemoryConnection() || this.getRemoteAddress() instanceof InetSocketAddress address
				&& address.getAddress() != null && address.getAddress().isLoopbackAddress());
	}
}
