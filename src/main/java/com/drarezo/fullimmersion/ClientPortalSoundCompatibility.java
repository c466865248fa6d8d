/*
 * Relays destination-world sounds to where they appear through a portal. For each client sound
 * event, it maps the position back through the indexed portals that lead into the sound's
 * dimension. It then keeps the apparent position nearest the player within a range that grows with
 * volume. If that beats the direct distance, a local copy is played there and the original is
 * cancelled. Two oldest-first deques share a 300 ms window: RECENT_SOUNDS records events that pass
 * the first checks, and RECENT_RELAYS records each relay. playRelayed skips sounds already seen as
 * events, and events matching a recent relay are cancelled.
 */
package com.drarezo.fullimmersion;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Relays destination-world sounds through the opened portal whose apparent sound position is nearest
 * to the player.
 */
@EventBusSubscriber(modid = "immersive_portals_full_immersion", value = Dist.CLIENT)
public final class ClientPortalSoundCompatibility {
    /**
     * Set only while this class plays its own copy, so the event fired for that copy is ignored.
     */
    private static final ThreadLocal<Boolean> BRIDGING = ThreadLocal.withInitial(() -> false);
    /**
     * 300 ms expressed in nanoseconds.
     */
    private static final long DUPLICATE_WINDOW_NANOS = 300_000_000L;
    /**
     * Entries are appended with the current nanoTime, so each deque stays ordered by time and
     * expiry can stop at the first live entry.
     */
    private static final Deque<RecentSound> RECENT_SOUNDS = new ArrayDeque<>();
    private static final Deque<RecentSound> RECENT_RELAYS = new ArrayDeque<>();

    private ClientPortalSoundCompatibility() {
    }

    @SubscribeEvent
    public static void onClientSound(PlayLevelSoundEvent.AtPosition event) {
        bridgeClientSound(event, event.getPosition());
    }

    @SubscribeEvent
    public static void onClientEntitySound(PlayLevelSoundEvent.AtEntity event) {
        // Entity sounds use the entity's position at the moment the event fires.
        bridgeClientSound(event, event.getEntity().position());
    }

    private static void bridgeClientSound(PlayLevelSoundEvent event, Vec3 realPosition) {
        if (BRIDGING.get() || !(event.getLevel() instanceof ClientLevel soundLevel)) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        Holder<SoundEvent> sound = event.getSound();
        // Missing or silent sounds are left to play normally.
        if (sound == null || event.getNewVolume() <= 0.0F) return;
        if (wasRecentlyRelayed(sound.value(), event.getSource())) {
            // The same sound was just relayed; suppress the duplicate.
            event.setCanceled(true);
            return;
        }
        // Recorded before any relay decision, so a playRelayed call for the same sound within the
        // window is skipped.
        remember(RECENT_SOUNDS, sound.value(), event.getSource());

        // Volume 1.0 or below gives 16 blocks, and volume 2.5 gives 40 blocks.
        double maximumDistance = 16.0 * Math.max(1.0F, event.getNewVolume());
        double maximumDistanceSqr = maximumDistance * maximumDistance;
        Vec3 bestApparent = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (Portal portal : ClientPortalParticleCompatibility.sourcePortals(minecraft.level)) {
            if (portal.isRemoved() || !portal.isPortalValid() || !portal.isVisible() || !portal.isInteractable()) continue;
            // Comparing from the sound's side makes a portal with a null destination simply fail
            // the check.
            if (!soundLevel.dimension().equals(portal.getDestDim())) continue;

            Vec3 apparent = portal.inverseTransformPoint(realPosition);
            double distanceSqr = minecraft.player.distanceToSqr(apparent);
            if (distanceSqr > maximumDistanceSqr) continue;
            if (portal.getDistanceToNearestPointInPortal(apparent) > maximumDistance) continue;
            // Among qualifying portals, the one giving the apparent position closest to the player
            // wins.
            if (distanceSqr < bestDistance) {
                bestDistance = distanceSqr;
                bestApparent = apparent;
            }
        }

        // A sound from another dimension has an infinite direct distance, so any qualifying portal
        // relays it. A sound in the player's own level is relayed only when its apparent position
        // is closer than its real one.
        double directDistance = minecraft.level == soundLevel
                ? minecraft.player.distanceToSqr(realPosition)
                : Double.POSITIVE_INFINITY;
        if (bestApparent != null && bestDistance < directDistance) {
            remember(RECENT_RELAYS, sound.value(), event.getSource());
            BRIDGING.set(true);
            try {
                // Played in the player's level at the apparent position, with no distance delay.
                minecraft.level.playLocalSound(bestApparent.x, bestApparent.y, bestApparent.z,
                        sound.value(), event.getSource(), event.getNewVolume(), event.getNewPitch(), false);
            } finally {
                BRIDGING.set(false);
            }
            // Cancelled so the sound is not also heard at its real position.
            event.setCanceled(true);
        }
    }

    /**
     * Plays a sound at the given position unless the same sound and source passed through
     * bridgeClientSound within the window.
     */
    public static void playRelayed(
            SoundEvent sound,
            SoundSource source,
            double x,
            double y,
            double z,
            float volume,
            float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || wasRecentlyPlayed(sound, source)) return;
        // Record the relay so a matching client sound event shortly after is treated as a duplicate.
        remember(RECENT_RELAYS, sound, source);
        BRIDGING.set(true);
        try {
            minecraft.level.playLocalSound(x, y, z, sound, source, volume, pitch, false);
        } finally {
            BRIDGING.set(false);
        }
    }

    /**
     * Records a sound for the duplicate window. Matching is by sound and source only, not by position.
     */
    private static void remember(Deque<RecentSound> sounds, SoundEvent sound, SoundSource source) {
        long now = System.nanoTime();
        discardExpired(sounds, now);
        sounds.addLast(new RecentSound(sound, source, now));
    }

    private static boolean wasRecentlyPlayed(SoundEvent sound, SoundSource source) {
        long now = System.nanoTime();
        discardExpired(RECENT_SOUNDS, now);
        for (RecentSound recent : RECENT_SOUNDS) {
            // Identity comparison; position plays no part, so any same sound on the same channel
            // counts.
            if (recent.sound == sound && recent.source == source) return true;
        }
        return false;
    }

    private static boolean wasRecentlyRelayed(SoundEvent sound, SoundSource source) {
        long now = System.nanoTime();
        discardExpired(RECENT_RELAYS, now);
        return RECENT_RELAYS.stream().anyMatch(recent -> recent.sound == sound && recent.source == source);
    }

    private static void discardExpired(Deque<RecentSound> sounds, long now) {
        // Subtracting nanoTime values keeps the comparison correct across wraparound; an entry
        // recorded at t expires once now - t exceeds 300,000,000.
        while (!sounds.isEmpty() && now - sounds.peekFirst().playedAt > DUPLICATE_WINDOW_NANOS) {
            sounds.removeFirst();
        }
    }

    private record RecentSound(SoundEvent sound, SoundSource source, long playedAt) {}
}
