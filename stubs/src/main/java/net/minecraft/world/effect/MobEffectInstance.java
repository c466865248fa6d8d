// Plain stand-in for Minecraft 1.21.1's MobEffectInstance, written from this mod's calls.
package net.minecraft.world.effect;

import java.util.function.IntUnaryOperator;
import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible;
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public int mapDuration(IntUnaryOperator mapper) { return duration == -1 ? -1 : mapper.applyAsInt(duration); }

    // Counts one tick down; false once the effect has run out (-1 lasts forever).
    public boolean tick() { return duration == -1 || --duration > 0; }
}
