/*
 * Runs after a portal teleports an entity on the server and resets the portal fluid state for that
 * entity. For a mob that goes through a portal into the same dimension without a gravity change,
 * it starts a local transit from the portal's destination along its content direction. The
 * awareness and AI helpers are told of the teleport only after that transit has begun.
 */
package com.drarezo.fullimmersion.mixin;

import com.drarezo.fullimmersion.LocalPortalMobTransit;
import com.drarezo.fullimmersion.MobPortalAwareness;
import com.drarezo.fullimmersion.PortalAiContext;
import com.drarezo.fullimmersion.PortalFluidCompatibility;
import com.drarezo.fullimmersion.PortalFluidExitGuard;
import com.drarezo.fullimmersion.fluid.PortalFluidProxyBlockEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

@Mixin(value = Portal.class, remap = false)
public abstract class PortalLocalMobTransitMixin {
    @Inject(method = "onEntityTeleportedOnServer(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private void fullimmersion$carryMobPastLocalPortal(Entity entity, CallbackInfo ci) {
        // This runs for every teleported entity, whether or not it is a mob.
        PortalFluidProxyBlockEntity.disarmForPortalTransit(entity);
        Portal portal = (Portal) (Object) this;
        // Fluid-transmitting portals clear the exit guard; dry portals start a dry transit guard.
        if (PortalFluidCompatibility.isFluidTransmittingPortal(
                portal.level().dimension(), portal.getUUID())) {
            PortalFluidExitGuard.clear(entity);
        } else {
            PortalFluidExitGuard.beginDryTransit(entity);
        }
        // Non-mob entities stop here, and so does any teleport through a gravity-changing portal
        // or a portal into another dimension.
        if (!(entity instanceof Mob mob)
                || portal.getTeleportChangesGravity()
                || !portal.getDestDim().equals(portal.level().dimension())) {
            return;
        }
        LocalPortalMobTransit.begin(
                mob,
                portal.getDestPos(),
                portal.getContentDirection());
        MobPortalAwareness.onLocalPortalTeleport(mob);
        PortalAiContext.onLocalPortalTeleport(mob);
    }
}
