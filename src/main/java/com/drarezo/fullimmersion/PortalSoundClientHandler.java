/*
 * Plays a sound relayed to the client: the id is looked up in the built-in sound registry, and any
 * event found is passed with its position, volume and pitch to
 * ClientPortalSoundCompatibility.playRelayed.
 */
package com.drarezo.fullimmersion;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class PortalSoundClientHandler {
    private PortalSoundClientHandler() {
    }

    public static void handle(ResourceLocation soundId, SoundSource source, double x, double y, double z,
            float volume, float pitch) {
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(soundId);
        // A null lookup means the id has no registered sound event, so nothing is played.
        if (sound != null) {
            ClientPortalSoundCompatibility.playRelayed(sound, source, x, y, z, volume, pitch);
        }
    }
}
