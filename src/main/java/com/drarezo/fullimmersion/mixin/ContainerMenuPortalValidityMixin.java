package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.ContainerPortalCompatibility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractContainerMenu.class, remap = false)
public abstract class ContainerMenuPortalValidityMixin {
	// Menus on a block ask this check every tick; where it says no, a block still in reach
	// through a portal keeps the menu open.
	@Inject(method = "stillValid(Lnet/minecraft/world/inventory/ContainerLevelAccess;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/block/Block;)Z",
			at = @At("RETURN"), cancellable = true)
	private static void fullImmersion$stillValidThroughPortal(ContainerLevelAccess access, Player player, Block block,
			CallbackInfoReturnable<Boolean> cir) {
		if (!cir.getReturnValueZ()) {
			cir.setReturnValue(ContainerPortalCompatibility.isStillValidThroughPortal(access, player, block));
		}
	}
}
