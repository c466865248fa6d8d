/*
 * On a server-side right click, traces the player's view and acts only when that trace crossed a
 * portal into a server level. It then either places the block Carry On holds for the player, or
 * picks up the block that was hit when the player is sneaking with both hands empty. All access to
 * Carry On goes through the nested Reflection record. That record resolves its methods once, when
 * the class loads, and turns each reflective failure into null, false or a no-op. After a
 * successful operation the carry data is written back with setCarryData, and a handled click
 * cancels the event with SUCCESS and swings the hand.
 */
package com.drarezo.fullimmersion;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lets Carry On pick up and place blocks through portals. Intercepts the right click whenever the
 * view ray crosses a portal and performs the operation in the destination world. Missing the portal
 * entirely leaves Carry On's local behaviour untouched.
 */
public final class CarryOnPortalCompatibility {
	private static final String CARRYON_MOD_ID = "carryon";
	/**
	 * Null when Carry On's classes or methods could not be resolved; the handler then does
	 * nothing.
	 */
	private static final Reflection REFLECTION = Reflection.create();

	private CarryOnPortalCompatibility() {
	}

	/**
	 * Highest priority, so the portal case is claimed before lower-priority listeners run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !ModList.get().isLoaded(CARRYON_MOD_ID) || REFLECTION == null)
			return;
		// The trace reaches at least 6 blocks: an attribute of 4.5 still traces 6, while 8 traces
		// 8.
		double range = Math.max(6.0, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE));
		Optional<PortalEntityRaycast.BlockPortalHit> traced = PortalEntityRaycast.traceBlockFromView(player, range);
		if (traced.isEmpty() || !traced.get().crossedPortal()
				|| !(traced.get().level() instanceof ServerLevel destination))
			return;

		PortalEntityRaycast.BlockPortalHit portalHit = traced.get();
		boolean handled;
		// A held block takes precedence, so placement is attempted even while sneaking.
		if (REFLECTION.isCarryingBlock(player))
			handled = placeCarriedBlock(player, destination, portalHit.hit());
		// Remote pickup requires sneaking, like Carry On's own block pickup.
		else if (player.isShiftKeyDown() || player.isCrouching())
			handled = pickUpRemoteBlock(player, destination, portalHit.hit().getBlockPos());
		else
			return;
		// Unhandled clicks leave the event untouched for other listeners.
		if (handled) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			player.swing(event.getHand(), true);
		}
	}

	private static boolean placeCarriedBlock(ServerPlayer player, ServerLevel destination, BlockHitResult hit) {
		Object carryData = REFLECTION.getCarryData(player);
		if (carryData == null)
			return false;
		BlockState state = REFLECTION.getBlock(carryData);
		if (state == null)
			return false;
		BlockPos pos = hit.getBlockPos();
		Direction face = hit.getDirection();
		// Places into the hit block when it is replaceable, otherwise into its neighbour on the
		// hit face.
		if (!destination.getBlockState(pos).canBeReplaced())
			pos = pos.relative(face);

		// The target must be loaded, editable by the player, able to support the block, and free
		// of colliding entities.
		boolean canPlace = destination.isLoaded(pos)
				&& destination.mayInteract(player, pos)
				&& state.canSurvive(destination, pos)
				&& destination.isUnobstructed(state, pos, CollisionContext.of(player));
		if (!canPlace) {
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ITEM_BREAK,
					SoundSource.PLAYERS, 0.35F, 0.75F);
			// The carried block is kept and only a failure sound is played, at the player.
			return false;
		}

		// The block entity is taken from the carry data for the final position before the world is
		// changed.
		BlockEntity carriedBlockEntity = REFLECTION.getBlockEntity(carryData, pos);
		// If the world refuses the block, nothing else changes and the player keeps carrying it.
		if (!destination.setBlock(pos, state, Block.UPDATE_ALL))
			return false;
		if (carriedBlockEntity != null) {
			// Rewrite the saved coordinates to the destination position before loading the block entity.
			CompoundTag tag = carriedBlockEntity.saveWithFullMetadata(destination.registryAccess());
			tag.putInt("x", pos.getX());
			tag.putInt("y", pos.getY());
			tag.putInt("z", pos.getZ());
			// The block entity is rebuilt from the rewritten tag, so its stored position matches
			// where it now sits.
			BlockEntity placed = BlockEntity.loadStatic(pos, state, tag, destination.registryAccess());
			if (placed != null)
				destination.setBlockEntity(placed);
		}
		destination.blockUpdated(pos, state.getBlock());
		destination.playSound(null, pos, state.getSoundType(destination, pos, player).getPlaceSound(),
				SoundSource.BLOCKS, 1.0F, 0.8F);
		// The carry data is cleared only after a successful placement, then written back so the
		// player stops carrying.
		REFLECTION.clear(carryData);
		REFLECTION.setCarryData(player, carryData);
		return true;
	}

	private static boolean pickUpRemoteBlock(ServerPlayer player, ServerLevel destination, BlockPos pos) {
		// Both hands must be empty, and the position must be loaded and editable by the player.
		boolean canPickup = player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
				&& destination.isLoaded(pos) && destination.mayInteract(player, pos);
		if (!canPickup)
			return false;
		Object carryData = REFLECTION.getCarryData(player);
		if (carryData == null || REFLECTION.isCarrying(carryData))
			return false;
		BlockState state = destination.getBlockState(pos);
		// Air and blocks with a negative destroy speed, which cannot be broken, are refused.
		if (state.isAir() || state.getDestroySpeed(destination, pos) < 0.0F)
			return false;

		BlockEntity blockEntity = destination.getBlockEntity(pos);
		// The block is stored in the carry data before the world is touched, so a failed store
		// leaves the world unchanged.
		if (!REFLECTION.setBlock(carryData, state, blockEntity))
			return false;
		destination.removeBlockEntity(pos);
		if (!destination.removeBlock(pos, false))
			return false;
		// The filled carry data is written back only once the block has been removed.
		REFLECTION.setCarryData(player, carryData);
		destination.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 1.0F, 0.5F);
		return true;
	}

	/**
	 * isCarrying takes a CarryType and is always called with blockCarryType; isCarryingAny is the
	 * no-argument form and reports any carried thing.
	 */
	private record Reflection(Method getCarryData, Method setCarryData, Method isCarrying, Method isCarryingAny,
			Object blockCarryType, Method setBlock, Method getBlock, Method getBlockEntity, Method clear) {
		// Keeps Carry On a soft dependency: if its API is missing or changed, this returns null instead of
		// failing when the event class is loaded.
		static Reflection create() {
			try {
				Class<?> manager = Class.forName("tschipp.carryon.common.carry.CarryOnDataManager");
				Class<?> data = Class.forName("tschipp.carryon.common.carry.CarryOnData");
				Class<?> carryType = Class.forName("tschipp.carryon.common.carry.CarryOnData$CarryType");
				// Looked up once and passed to every isCarrying(CarryType) call.
				Object blockType = Enum.valueOf(carryType.asSubclass(Enum.class), "BLOCK");
				return new Reflection(
						manager.getMethod("getCarryData", Player.class),
						manager.getMethod("setCarryData", Player.class, data),
						data.getMethod("isCarrying", carryType),
						data.getMethod("isCarrying"),
						blockType,
						data.getMethod("setBlock", BlockState.class, BlockEntity.class),
						data.getMethod("getBlock"),
						data.getMethod("getBlockEntity", BlockPos.class),
						data.getMethod("clear"));
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// LinkageError is caught too, so a class that is found but fails to link also
				// yields null.
				return null;
			}
		}

		Object getCarryData(Player player) {
			try {
				// The manager methods are static, hence the null receiver.
				return getCarryData.invoke(null, player);
			} catch (ReflectiveOperationException ignored) {
				return null;
			}
		}

		void setCarryData(Player player, Object carryData) {
			try {
				setCarryData.invoke(null, player, carryData);
			} catch (ReflectiveOperationException ignored) {
			}
		}

		boolean isCarryingBlock(Player player) {
			Object carryData = getCarryData(player);
			if (carryData == null)
				return false;
			try {
				// Boolean.TRUE.equals turns a null or non-Boolean result into false.
				return Boolean.TRUE.equals(isCarrying.invoke(carryData, blockCarryType));
			} catch (ReflectiveOperationException ignored) {
				return false;
			}
		}

		boolean isCarrying(Object carryData) {
			try {
				return Boolean.TRUE.equals(isCarryingAny.invoke(carryData));
			} catch (ReflectiveOperationException ignored) {
				return false;
			}
		}

		boolean setBlock(Object carryData, BlockState state, BlockEntity blockEntity) {
			try {
				setBlock.invoke(carryData, state, blockEntity);
				return true;
			} catch (ReflectiveOperationException ignored) {
				return false;
			}
		}

		BlockState getBlock(Object carryData) {
			try {
				// ClassCastException is caught so that an unexpected return type reads as absent.
				return (BlockState) getBlock.invoke(carryData);
			} catch (ReflectiveOperationException | ClassCastException ignored) {
				return null;
			}
		}

		BlockEntity getBlockEntity(Object carryData, BlockPos pos) {
			try {
				return (BlockEntity) getBlockEntity.invoke(carryData, pos);
			} catch (ReflectiveOperationException | ClassCastException ignored) {
				return null;
			}
		}

		void clear(Object carryData) {
			try {
				clear.invoke(carryData);
			} catch (ReflectiveOperationException ignored) {
			}
		}
	}
}
