package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.ContainerPortalCompatibility;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Container.class, remap = false)
public interface ContainerPortalValidityMixin {
	// Block-entity containers ask this check every tick; where it says no, a block entity still
	// in reach through a portal keeps the container open.
	@Inject(method = "stillValidBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/entity/player/Player;F)Z",
			at = @At("RETURN"), cancellable = true)
	private static void fullImmersion$stillValidThroughPortal(BlockEntity blockEntity, Player player, float buffer,
			CallbackInfoReturnable<Boolean> cir) {
		if (!cir.getReturnValueZ()) {
			cir.setReturnValue(ContainerPortalCompatibility.isBlockEntityStillValidThroughPortal(blockEntity, player, buffer));
		}
	}
}
