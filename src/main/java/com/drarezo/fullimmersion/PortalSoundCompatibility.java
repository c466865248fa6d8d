/*
 * Listens for server-side level sounds and re-sends them to players who would perceive them
 * through an Immersive Portals portal. Both sound handlers pass a real position to bridgeSound. It
 * maps that position through each portal from PortalParticleCompatibility.portalsViewing into the
 * portal's own level, keeps the nearest mapped point per player, and sends one packet per player
 * through FullImmersionNetwork. bridgeLevelEvent is a plain public method rather than an event
 * handler. It does the same for numbered world events at a fixed 64-block range, sending the real
 * block position and dimension.
 */
package com.drarezo.fullimmersion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Delivers server-side sounds only to clients that should perceive them through
 * one or more portals.
 */
public final class PortalSoundCompatibility {
    private PortalSoundCompatibility() {}

    @SubscribeEvent
    public static void onSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        bridgeSound(event, event.getPosition());
    }

    @SubscribeEvent
    public static void onSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        // Entity-attached sounds use the entity's position at the moment the event fires, and only
        // that point is sent on.
        bridgeSound(event, event.getEntity().position());
    }

    private static void bridgeSound(PlayLevelSoundEvent event, Vec3 soundPosition) {
        // Sound events on a client level are ignored, so only the server sends portal packets.
        if (!(event.getLevel() instanceof ServerLevel soundLevel)) {
            return;
        }
        Holder<SoundEvent> holder = event.getSound();
        if (holder == null || event.getNewVolume() <= 0.0F) {
            return;
        }

        // A sound missing from the built-in registry has no id to send, so it is dropped.
        ResourceLocation soundId = BuiltInRegistries.SOUND_EVENT.getKey(holder.value());
        if (soundId == null) {
            return;
        }

        // Audible range grows with volume, so a quiet sound cannot be heard
        // through a distant portal.
        double range = 16.0D * Math.max(1.0F, event.getNewVolume());
        // For example, volume 2.0 gives a range of 32 blocks, or 1024 squared. Volume 0.5 is
        // raised to 1, giving 16 blocks.
        double rangeSqr = range * range;
        // Holds at most one mapped point per player, so a player reached through several portals
        // gets a single packet.
        Map<ServerPlayer, Vec3> nearestApparent = new HashMap<>();
        for (Portal portal : PortalParticleCompatibility.portalsViewing(soundLevel)) {
            if (portal.isRemoved()
                || !portal.isPortalValid()
                || !portal.isVisible()
                || !(portal.level() instanceof ServerLevel viewerLevel)) {
                continue;
            }
            // Maps the sound's real position through the portal back into the portal's own level,
            // to the spot a viewer there hears it from.
            Vec3 apparent = portal.inverseTransformPoint(soundPosition);
            // Check the portal opening itself, not merely its distant plane.
            if (portal.getDistanceToNearestPointInPortal(apparent) > range) {
                continue;
            }

            for (ServerPlayer viewer : viewerLevel.players()) {
                if (viewer.distanceToSqr(apparent) > rangeSqr) {
                    continue;
                }

                double apparentDistance = viewer.distanceToSqr(apparent);
                // A player in a different level from the sound cannot hear it directly, so the
                // direct distance is infinite and the portal path always passes the comparison
                // below.
                double directDistance = viewerLevel == soundLevel
                    ? viewer.distanceToSqr(soundPosition)
                    : Double.POSITIVE_INFINITY;
                // Only proxy sounds that are closer through the portal than
                // directly.
                if (directDistance <= apparentDistance) {
                    continue;
                }

                Vec3 previous = nearestApparent.get(viewer);
                // For example, a player 20 blocks from one portal's mapped point and 9 from
                // another's keeps the 9-block point, whatever the portal order.
                if (previous == null || apparentDistance < viewer.distanceToSqr(previous)) {
                    nearestApparent.put(viewer, apparent);
                }
            }
        }

        // Source, volume and pitch are passed on unchanged; only the position is replaced by the
        // mapped one.
        nearestApparent.forEach((viewer, apparent) -> FullImmersionNetwork.sendPortalSound(
            viewer,
            soundId,
            event.getSource(),
            apparent.x(),
            apparent.y(),
            apparent.z(),
            event.getNewVolume(),
            event.getNewPitch()
        ));
    }

    /**
     * Forwards a world event to every player, except the excluded one, within 64 blocks of the
     * event's mapped position in any portal's level. Unlike bridgeSound, it makes no
     * direct-distance comparison.
     */
    public static void bridgeLevelEvent(ServerLevel eventLevel, Player excluded, int eventId,
                                        BlockPos eventPos, int eventData) {
        Vec3 realPosition = Vec3.atCenterOf(eventPos);
        double rangeSqr = 64.0D * 64.0D; // 64-block world-event broadcast range
        // Used as a set, so a player reachable through several portals is sent the event once.
        Map<ServerPlayer, Boolean> recipients = new HashMap<>();

        for (Portal portal : PortalParticleCompatibility.portalsViewing(eventLevel)) {
            if (portal.isRemoved()
                || !portal.isPortalValid()
                || !portal.isVisible()
                || !(portal.level() instanceof ServerLevel viewerLevel)) {
                continue;
            }

            // The mapped position only decides who is in range; the packet carries the real
            // position.
            Vec3 apparent = portal.inverseTransformPoint(realPosition);
            if (portal.getDistanceToNearestPointInPortal(apparent) > 64.0D) {
                continue;
            }
            for (ServerPlayer viewer : viewerLevel.players()) {
                // The excluded player, as in the level's own broadcast, plays the event itself.
                if (viewer != excluded && viewer.distanceToSqr(apparent) <= rangeSqr) {
                    recipients.put(viewer, Boolean.TRUE);
                }
            }
        }

        recipients.keySet().forEach(viewer -> FullImmersionNetwork.sendPortalLevelEvent(
            viewer,
            eventLevel.dimension(),
            eventId,
            eventPos,
            eventData
        ));
    }
}
