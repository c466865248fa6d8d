/*
 * Before the client moves the local player through a portal, hands that player to
 * PortalFluidProxyBlockEntity.disarmForPortalTransit.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.teleportation.ClientTeleportationManager;
import qouteall.imm_ptl.core.teleportation.TeleportationUtil;

@Mixin(value = ClientTeleportationManager.class, remap = false)
public abstract class ClientTeleportationManagerMixin {
	/**
	 * HEAD injection, so the disarm call runs before teleportPlayer changes anything; the
	 * teleportation and partial-tick arguments are not read.
	 */
	@Inject(method = "teleportPlayer(Lqouteall/imm_ptl/core/teleportation/TeleportationUtil$Teleportation;F)V", at = @At("HEAD"))
	private static void fullImmersion$disarmVirtualFluidOnClientTransit(
			TeleportationUtil.Teleportation teleportation,
			float partialTicks,
			CallbackInfo ci
	) {
		// The client's current player is passed as it is, with no null check here.
		PortalFluidProxyBlockEntity.disarmForPortalTransit(Minecraft.getInstance().player);
	}
}
