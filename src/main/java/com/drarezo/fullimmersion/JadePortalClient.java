/*
 * Makes Jade describe the entity recorded by JadePortalTarget instead of whatever Jade's own ray
 * trace hit. It does this by registering a ray-trace callback that swaps in an entity accessor
 * built on the client.
 */
package com.drarezo.fullimmersion;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

import snownee.jade.api.Accessor;
import snownee.jade.api.IWailaClientRegistration;

final class JadePortalClient {
    private JadePortalClient() {}

    static void register(IWailaClientRegistration registration) {
        // Only the current accessor is used, as the fallback, so when no portal target applies the
        // result of earlier callbacks passes through unchanged.
        registration.addRayTraceCallback(1000, (rawHit, currentAccessor, originalAccessor) -> portalAccessor(registration, currentAccessor));
    }

    private static Accessor<?> portalAccessor(IWailaClientRegistration registration, Accessor<?> fallback) {
        Entity entity = JadePortalTarget.entity();
        if (entity == null) {
            return fallback;
        }
        EntityHitResult hit = new EntityHitResult(entity, JadePortalTarget.location());
        if (!JadePortalTarget.matches(hit)) {
            return fallback;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || entity.level() == null) {
            return fallback;
        }
        // Built purely on the client, with empty server data and serverConnected set to false.
        return registration.entityAccessor()
                .level(entity.level())
                .player(minecraft.player)
                .serverData(new CompoundTag())
                .serverConnected(false)
                .showDetails(registration.isShowDetailsPressed())
                .hit(hit)
                .entity(entity)
                .build();
    }
}
