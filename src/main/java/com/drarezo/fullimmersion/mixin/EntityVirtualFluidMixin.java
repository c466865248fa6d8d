/*
 * Changes which fluid an entity feels near portals. At the start of each base tick
 * PortalFluidExitGuard records player movement. Every Level.getFluidState lookup inside
 * updateFluidHeightAndDoFluidPushing is then rerouted: a portal fluid proxy block yields its
 * virtual fluid only when the entity's body touches it, the exit guard can hide real fluid, and a
 * fluid cell cut by the entity's active portal collision box counts as empty.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.FullImmersionContent;
import com.drarezo.fullimmersion.PortalFluidExitGuard;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.collision.PortalCollisionHandler;
import qouteall.imm_ptl.core.ducks.IEEntity;

@Mixin(Entity.class)
public abstract class EntityVirtualFluidMixin {
	// Records each player's movement at the start of the tick for the
	// portal fluid exit guard.
	@Inject(method = "baseTick()V", at = @At("HEAD"), remap = false)
	private void fullImmersion$observePortalMovement(CallbackInfo ci) {
		Entity self = (Entity) (Object) this;
		if (self instanceof Player player) {
			PortalFluidExitGuard.observePlayerMovement(player);
		}
	}

	/**
	 * The redirect covers only the calls inside updateFluidHeightAndDoFluidPushing, so the answer
	 * shapes this entity's fluid height and pushing without touching any other getFluidState
	 * caller.
	 */
	@Redirect(method = "updateFluidHeightAndDoFluidPushing()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getFluidState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/material/FluidState;"), remap = false)
	private FluidState fullImmersion$hideFluidBehindPortal(Level level, BlockPos pos) {
		Entity self = (Entity) (Object) this;
		BlockState blockState = level.getBlockState(pos);
		// A proxy block's answer comes from its block entity and depends on the entity: one not
		// touching the virtual fluid sees empty.
		if (blockState.is(FullImmersionContent.PORTAL_FLUID_PROXY.get())
				&& level.getBlockEntity(pos) instanceof PortalFluidProxyBlockEntity proxy) {
			return proxy.bodyTouchesVirtualFluid(level, self)
					? proxy.getVirtualFluidState()
					: Fluids.EMPTY.defaultFluidState();
		}

		// Real fluid is read from the block state that was already fetched above.
		FluidState actual = blockState.getFluidState();
		// Empty cells stay empty and skip the portal checks below.
		if (actual.isEmpty()) {
			return actual;
		}

		// The exit guard may hide fluid around an entity that just passed a portal.
		if (PortalFluidExitGuard.suppressFluid(self, pos)) {
			return Fluids.EMPTY.defaultFluidState();
		}

		// Entities that lack the portal library's entity interface keep the real fluid.
		if (!(self instanceof IEEntity portalEntity)) {
			return actual;
		}

		PortalCollisionHandler handler = portalEntity.ip_getPortalCollisionHandler();
		// Without a handler or a collision entry there is no portal box to clip against, so the
		// real fluid stands.
		if (handler == null || !handler.hasCollisionEntry()) {
			return actual;
		}

		// Worked case: the unit cell has volume 1.0; if only 0.5 of it is left, 0.5 < 0.999 and
		// the fluid is hidden. Only a part of at least 99.9% keeps the fluid, which allows for
		// rounding error.
		AABB fluidCell = new AABB(pos);
		AABB visiblePart = handler.getActiveCollisionBox(self, fluidCell);
		// A null box means none of the cell is left to collide with, so its fluid is hidden.
		if (visiblePart == null) {
			return Fluids.EMPTY.defaultFluidState();
		}

		// A fluid cell that a portal clips even partly counts as empty.
		return volume(visiblePart) < volume(fluidCell) * 0.999
				? Fluids.EMPTY.defaultFluidState()
				: actual;
	}

	/**
	 * Multiplies the three side lengths, each clamped at zero, so an inverted box has volume 0 and
	 * never a negative one.
	 */
	private static double volume(AABB box) {
		return Math.max(0.0, box.getXsize())
				* Math.max(0.0, box.getYsize())
				* Math.max(0.0, box.getZsize());
	}
}
