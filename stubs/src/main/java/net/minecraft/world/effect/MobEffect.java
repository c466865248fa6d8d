// Plain stand-in for Minecraft 1.21.1's MobEffect, written from this mod's calls.
package net.minecraft.world.effect;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final int color;
    private final int instantHealthSign;

    // instantHealthSign: +1 heals at once, -1 harms at once, 0 lasts over time.
    public MobEffect(int color, int instantHealthSign) { this.color = color; this.instantHealthSign = instantHealthSign; }

    public int getColor() { return color; }
    public boolean isInstantenous() { return instantHealthSign != 0; }

    public void applyInstantenousEffect(Entity source, Entity indirectSource, LivingEntity target, int amplifier, double health) {
        float amount = (float) (health * (4 << amplifier) + 0.5);
        if (instantHealthSign > 0) target.heal(amount);
        else if (instantHealthSign < 0) target.hurt(new DamageSource("indirectMagic", source, indirectSource), amount * 1.5F);
    }
}
