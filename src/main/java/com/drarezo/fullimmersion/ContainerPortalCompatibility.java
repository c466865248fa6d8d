/*
 * Server-side block use and container validity through portals. On a right-click, the player's
 * view is traced through portals. If the trace lands in another server level, the block's item use
 * runs there, then empty-hand use, and the normal interaction is cancelled when an action is
 * consumed. The two public validity checks first accept the plain same-level distance. Failing
 * that, they search nearby ordinary portals and global portals within 12 blocks of the eye. They
 * accept when the player's feet or eye, moved through a portal into the target level, lie within
 * the allowed distance of the block centre.
 */
package com.drarezo.fullimmersion;

import java.util.stream.Stream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;

/**
 * Lets players use blocks through portals and keeps the resulting container menus valid while the
 * target stays within reach through a nearby portal.
 */
public final class ContainerPortalCompatibility {
    /** Vanilla container reach, squared. */
    private static final double VANILLA_MENU_DISTANCE_SQR = 64.0;
    /** Search distance for global portals around the player's eye. */
    private static final double PORTAL_SEARCH_DISTANCE = 12.0;

    private ContainerPortalCompatibility() {
    }

    /**
     * HIGH priority lets this run before normal-priority handlers; events another handler already
     * cancelled are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are handled, so the remote use happens on the server.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;

        // Trace from the player's view with at least six blocks of reach; only hits that crossed a
        // portal into a server level are handled here.
        PortalEntityRaycast.traceBlockFromView(
                        player, Math.max(6.0, player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE)))
                .filter(PortalEntityRaycast.BlockPortalHit::crossedPortal)
                .filter(hit -> hit.level() instanceof ServerLevel)
                .ifPresent(hit -> interactWithRemoteBlock(event, player, (ServerLevel) hit.level(), hit.hit()));
    }

    /**
     * Container validity check that also accepts a block reached through a nearby portal.
     */
    public static boolean isStillValidThroughPortal(ContainerLevelAccess access, Player player, Block expectedBlock) {
        // Players that are not server players are always rejected.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // The false default closes the menu when the access has no level or position to evaluate.
        return access.evaluate((level, pos) -> {
            // A block that was broken or replaced makes the menu invalid at once.
            if (!(level instanceof ServerLevel targetLevel) || !targetLevel.getBlockState(pos).is(expectedBlock)) {
                return false;
            }

            Vec3 targetCenter = Vec3.atCenterOf(pos);
            // Same-level case: within 8 blocks of the block centre, since 8 squared is 64.
            if (targetLevel == serverPlayer.level() && serverPlayer.distanceToSqr(targetCenter) <= VANILLA_MENU_DISTANCE_SQR) {
                return true;
            }

            // Portals are only searched when the player stands in a server level.
            if (!(serverPlayer.level() instanceof ServerLevel sourceLevel)) return false;
            return portalsNearPlayer(sourceLevel, serverPlayer)
                    .anyMatch(portal -> keepsMenuValid(portal, serverPlayer, targetLevel, targetCenter));
        }, false);
    }

    /**
     * Block-entity validity check that also accepts a target within the player's block reach plus the
     * given buffer of the player's feet or eye as transformed by a nearby portal.
     */
    public static boolean isBlockEntityStillValidThroughPortal(BlockEntity blockEntity, Player player, float buffer) {
        // Removed block entities, and those outside a server level, are never valid.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(blockEntity.getLevel() instanceof ServerLevel targetLevel)
                || blockEntity.isRemoved()) return false;

        Vec3 targetCenter = Vec3.atCenterOf(blockEntity.getBlockPos());
        // The game's buffer is added to the block reach: 4.5 + 4.0 gives 8.5 blocks.
        double maxDistance = serverPlayer.blockInteractionRange() + buffer;
        // For example, 8.5 blocks gives a squared limit of 72.25.
        double maxDistanceSqr = maxDistance * maxDistance;
        if (targetLevel == serverPlayer.level() && serverPlayer.distanceToSqr(targetCenter) <= maxDistanceSqr) {
            return true;
        }
        if (!(serverPlayer.level() instanceof ServerLevel sourceLevel)) return false;

        return portalsNearPlayer(sourceLevel, serverPlayer).anyMatch(portal -> {
            // The same feet-or-eye test as keepsMenuValid, but against the reach-plus-buffer limit
            // instead of 64.
            if (portal.getDestinationWorld() != targetLevel) return false;
            Vec3 projectedFeet = portal.transformPoint(serverPlayer.position());
            Vec3 projectedEye = portal.transformPoint(serverPlayer.getEyePosition());
            return projectedFeet.distanceToSqr(targetCenter) <= maxDistanceSqr
                    || projectedEye.distanceToSqr(targetCenter) <= maxDistanceSqr;
        });
    }

    /**
     * Follows the usual block-use order: the held item acts on the block first, and the block's
     * own empty-hand use runs only when the item defers.
     */
    private static void interactWithRemoteBlock(
            PlayerInteractEvent.RightClickBlock event,
            ServerPlayer player,
            ServerLevel destination,
            BlockHitResult hit) {
        // Only use blocks in loaded chunks that the player may interact with.
        if (!destination.isLoaded(hit.getBlockPos()) || !destination.mayInteract(player, hit.getBlockPos())) return;

        BlockState state = destination.getBlockState(hit.getBlockPos());
        ItemInteractionResult itemResult = state.useItemOn(event.getItemStack(), destination, player, event.getHand(), hit);
        InteractionResult result = itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                ? state.useWithoutItem(destination, player, hit)
                : itemResult.result();
        // Only consuming results cancel the event; otherwise the local interaction continues
        // unchanged.
        if (result.consumesAction()) {
            event.setCanceled(true);
            event.setCancellationResult(result);
            player.swing(event.getHand(), true);
        }
    }

    private static Stream<Portal> portalsNearPlayer(ServerLevel sourceLevel, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // Ordinary portals come from a rough entity search around the eye position.
        var ordinary = McHelper.findEntitiesRough(
                Portal.class,
                sourceLevel,
                eye,
                0,
                portal -> true
        ).stream();
        // Global portals are not found by the entity search, so they are listed separately and
        // limited by their distance to the eye.
        var global = GlobalPortalStorage.getGlobalPortals(sourceLevel).stream()
                .filter(portal -> portal.getDistanceToNearestPointInPortal(eye) <= PORTAL_SEARCH_DISTANCE);
        // A portal may appear in both streams, which leaves anyMatch unaffected. Only usable
        // portals leading into a server level are kept.
        return Stream.concat(ordinary, global)
                .filter(portal -> portal.isPortalValid()
                        && !portal.isRemoved()
                        && portal.isVisible()
                        && portal.isInteractable()
                        && portal.getDestinationWorld() instanceof ServerLevel);
    }

    /**
     * Valid when the portal leads into the target level and either the player's projected feet or
     * projected eye lies within 8 blocks of the block centre.
     */
    private static boolean keepsMenuValid(Portal portal, ServerPlayer player, ServerLevel targetLevel, Vec3 targetCenter) {
        if (portal.getDestinationWorld() != targetLevel) return false;
        Vec3 projectedFeet = portal.transformPoint(player.position());
        Vec3 projectedEye = portal.transformPoint(player.getEyePosition());
        return projectedFeet.distanceToSqr(targetCenter) <= VANILLA_MENU_DISTANCE_SQR
                || projectedEye.distanceToSqr(targetCenter) <= VANILLA_MENU_DISTANCE_SQR;
    }
}
