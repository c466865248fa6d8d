// Plain stand-in for Minecraft 1.21.1's SoundType, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Unlike Minecraft's, this carries only place and hit sounds, with no break, step or fall sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, SoundEvents.STONE_PLACE, SoundEvents.STONE_HIT);
    private final float volume, pitch;
    private final SoundEvent placeSound, hitSound;

    public SoundType(float volume, float pitch, SoundEvent placeSound, SoundEvent hitSound) {
        this.volume = volume; this.pitch = pitch; this.placeSound = placeSound; this.hitSound = hitSound;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
