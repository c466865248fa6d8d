/*
 * Guards portal-related positions in a level against fluid placement and reports block changes to
 * fluid bridges. Each setBlock whose new state carries fluid asks PortalFluidCompatibility whether
 * ordinary fluid placement must be refused there. Each onBlockStateChange hands the changed
 * position to PortalFluidCompatibility.onBlockStateChanged.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionConfig;
import com.drarezo.fullimmersion.PortalFluidCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelFluidPortalBlockProtectionMixin {
	@Inject(
			method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
			at = @At("HEAD"),
			cancellable = true,
			remap = false
	)
	private void fullImmersion$doNotReplacePortalBlocksWithFluid(
			BlockPos pos,
			BlockState newState,
			int flags,
			CallbackInfoReturnable<Boolean> callbackInfo
	) {
		// With fluid flow turned off in config, placement is left entirely to vanilla.
		if (!FullImmersionConfig.FLUID_FLOW.get()) {
			return;
		}

		Level level = (Level) (Object) this;
		// Any of the four tests counts: liquid blocks, states whose fluid state is not empty (such
		// as waterlogged blocks), or the water and lava blocks themselves.
		boolean newStateIsFluid = (newState.getBlock() instanceof LiquidBlock)
				|| !newState.getFluidState().isEmpty()
				|| newState.is(Blocks.WATER)
				|| newState.is(Blocks.LAVA);
		if (newStateIsFluid
				&& PortalFluidCompatibility.shouldBlockOrdinaryFluidPlacement(level, pos, newState)) {
			// Returning false skips vanilla's setBlock and tells the caller that no block changed.
			callbackInfo.setReturnValue(false);
		}
	}

	// Every block change in a level passes here, so a change at a bridge's source wakes that
	// bridge.
	@Inject(
			method = "onBlockStateChange(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
			at = @At("HEAD"),
			remap = false
	)
	private void fullImmersion$wakeFluidBridges(BlockPos pos, BlockState oldState, BlockState newState,
			CallbackInfo callbackInfo) {
		// Runs for every change, fluid or not, before vanilla's own handling.
		PortalFluidCompatibility.onBlockStateChanged((Level) (Object) this, pos);
	}
}
