package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalAiContext;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelPortalPlayersMixin {
	// Mob AI finds players through the level's player list, so during a mob's AI step the players
	// it sees through portals are appended to it.
	@Inject(method = "players()Ljava/util/List;", at = @At("RETURN"), cancellable = true)
	private void fullImmersion$appendRemotePlayers(CallbackInfoReturnable<List<ServerPlayer>> cir) {
		cir.setReturnValue(PortalAiContext.appendRemotePlayers((ServerLevel) (Object) this, cir.getReturnValue()));
	}
}
