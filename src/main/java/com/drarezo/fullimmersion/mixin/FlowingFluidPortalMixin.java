package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalFluidCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FlowingFluid.class, remap = false)
public abstract class FlowingFluidPortalMixin {
	// Flow that would enter a portal block is sent through the portal instead, and the block is
	// never spread into.
	@Inject(method = "canSpreadTo(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;Lnet/minecraft/world/level/material/Fluid;)Z",
			at = @At("HEAD"), cancellable = true)
	private void fullImmersion$bridgeInsteadOfSpreading(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction,
			BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid, CallbackInfoReturnable<Boolean> cir) {
		if (PortalFluidCompatibility.shouldBlockFluidAtExistingBlock(level, toPos, toState)) {
			PortalFluidCompatibility.tryBridgeFluidIntoPortalBlock(level, fromPos, toPos, (Fluid) (Object) this);
			cir.setReturnValue(false);
		}
	}

	// A spread that reaches a portal block by any other path is bridged the same way.
	@Inject(method = "spreadTo(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/material/FluidState;)V",
			at = @At("HEAD"), cancellable = true)
	private void fullImmersion$bridgeSpread(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
			FluidState fluid, CallbackInfo ci) {
		if (PortalFluidCompatibility.shouldBlockFluidAtExistingBlock(level, pos, state)) {
			PortalFluidCompatibility.tryBridgeFluidIntoPortalBlock(level, pos.relative(direction.getOpposite()), direction,
					fluid.getType());
			ci.cancel();
		}
	}

	// Portal blocks, barriers, proxies and apertures never hold flowing fluid.
	@Inject(method = "canHoldFluid(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/Fluid;)Z",
			at = @At("HEAD"), cancellable = true)
	private void fullImmersion$portalBlocksHoldNoFluid(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid,
			CallbackInfoReturnable<Boolean> cir) {
		if (PortalFluidCompatibility.shouldBlockFluidAtExistingBlock(level, pos, state)) {
			cir.setReturnValue(false);
		}
	}

	// A bridge's outlet is fed from across the portal, so the new state worked out for the outlet
	// is at least the bridge's virtual fluid, as for a stronger neighbour.
	@Inject(method = "getNewLiquid(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/material/FluidState;",
			at = @At("RETURN"), cancellable = true)
	private void fullImmersion$feedBridgeOutlet(Level level, BlockPos pos, BlockState state, CallbackInfoReturnable<FluidState> cir) {
		FluidState virtual = PortalFluidCompatibility.getVirtualPortalFluidForSolver(level, pos, (Fluid) (Object) this);
		if (virtual.getAmount() > cir.getReturnValue().getAmount()) {
			cir.setReturnValue(virtual);
		}
	}
}
