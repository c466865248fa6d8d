package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalFluidCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class ServerLevelFluidPortalBlockProtectionMixin {
	// ServerLevel's override does not call Level's, so a block change on the server wakes the
	// bridges at that source here, as LevelFluidPortalBlockProtectionMixin does for other levels.
	@Inject(method = "onBlockStateChange(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
			at = @At("HEAD"))
	private void fullImmersion$wakeFluidBridges(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
		PortalFluidCompatibility.onBlockStateChanged((ServerLevel) (Object) this, pos);
	}
}
