// Plain stand-in for Minecraft 1.21.1's MobEffects, written from this mod's calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect(0x1F1F23, 0));
    public static final Holder<MobEffect> POISON = Holder.direct(new MobEffect(0x87A363, 0));
    public static final Holder<MobEffect> HEAL = Holder.direct(new MobEffect(0xF82423, 1));
    public static final Holder<MobEffect> HARM = Holder.direct(new MobEffect(0xA9656A, -1));

    private MobEffects() {}
}
