/*
 * Mixes into the portal library's server teleportation manager so that virtual fluid and
 * projectile state follow an entity through a portal. Both hooked methods run the same sequence:
 * disarm the entity's portal fluid proxy at the start, then settle its state at the end. For a
 * player teleport reported by the client, the end step either clears the exit guard or starts a
 * dry transit. For a server-side dimension change, the end step disarms the returned entity and
 * pairs it with the original as a projectile arrival.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.PortalFluidCompatibility;
import com.drarezo.fullimmersion.PortalFluidExitGuard;
import com.drarezo.fullimmersion.PortalProjectileCompatibility;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * remap = false keeps the target names and descriptors exactly as written, because the target
 * class belongs to the portal library rather than the game.
 */
@Mixin(value = ServerTeleportationManager.class, remap = false)
public abstract class ServerTeleportationManagerMixin {
    /**
     * HEAD runs before the library moves the player, so the disarm sees the player still on the
     * departing side.
     */
    @Inject(
        method = "onPlayerTeleportedInClient(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Ljava/util/UUID;)V",
        at = @At("HEAD")
    )
    private void fullImmersion$disarmPlayerVirtualFluid(
        ServerPlayer player,
        ResourceKey<Level> dimensionBefore,
        Vec3 oldEyePos,
        UUID portalId,
        CallbackInfo ci
    ) {
        PortalFluidProxyBlockEntity.disarmForPortalTransit(player);
    }

    @Inject(
        method = "onPlayerTeleportedInClient(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Ljava/util/UUID;)V",
        at = @At("TAIL")
    )
    private void fullImmersion$guardPlayerFluidAtPortalExit(
        ServerPlayer player,
        ResourceKey<Level> dimensionBefore,
        Vec3 oldEyePos,
        UUID portalId,
        CallbackInfo ci
    ) {
        // The portal is looked up by the dimension the player left plus its id; only portals that
        // pass fluid skip the dry-transit guard.
        if (PortalFluidCompatibility.isFluidTransmittingPortal(dimensionBefore, portalId)) {
            PortalFluidExitGuard.clear(player);
        } else {
            PortalFluidExitGuard.beginDryTransit(player);
        }
    }

    @Inject(
        method = "changeEntityDimension(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Z)Lnet/minecraft/world/entity/Entity;",
        at = @At("HEAD")
    )
    private void fullImmersion$disarmEntityVirtualFluidBeforeDimensionChange(
        Entity entity,
        ResourceKey<Level> dimensionTo,
        Vec3 newPosition,
        boolean recreate,
        CallbackInfoReturnable<Entity> cir
    ) {
        PortalFluidProxyBlockEntity.disarmForPortalTransit(entity);
    }

    @Inject(
        method = "changeEntityDimension(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/phys/Vec3;Z)Lnet/minecraft/world/entity/Entity;",
        at = @At("RETURN")
    )
    private void fullImmersion$markProjectileArrival(
        Entity entity,
        ResourceKey<Level> dimensionTo,
        Vec3 newPosition,
        boolean recreate,
        CallbackInfoReturnable<Entity> cir
    ) {
        // The returned entity may be a different object from the argument when it is recreated in
        // the new dimension, so it is disarmed again; a null result skips both steps.
        Entity result = cir.getReturnValue();
        if (result != null) {
            PortalFluidProxyBlockEntity.disarmForPortalTransit(result);
            PortalProjectileCompatibility.markProjectileArrival(entity, result);
        }
    }
}
