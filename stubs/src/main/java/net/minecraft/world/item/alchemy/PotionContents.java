// Plain stand-in for Minecraft 1.21.1's PotionContents, written from this mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    public Iterable<MobEffectInstance> getAllEffects() { return customEffects; }

    // Effect colours mixed by weight (amplifier + 1); the plain potion blue when there are none.
    public int getColor() {
        float r = 0, g = 0, b = 0, weight = 0;
        for (MobEffectInstance effect : customEffects) {
            int color = effect.getEffect().value().getColor(), w = effect.getAmplifier() + 1;
            r += w * (color >> 16 & 255); g += w * (color >> 8 & 255); b += w * (color & 255);
            weight += w;
        }
        return weight == 0 ? 0xFF385DC6 : 0xFF000000 | (int) (r / weight) << 16 | (int) (g / weight) << 8 | (int) (b / weight);
    }
}
