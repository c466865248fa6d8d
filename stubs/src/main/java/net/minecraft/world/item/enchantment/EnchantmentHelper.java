// Plain stand-in for Minecraft 1.21.1's EnchantmentHelper, written from this mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    // The stand-in's items carry no enchantments, so the block's experience passes unchanged.
    public static int processBlockExperience(ServerLevel level, ItemStack tool, int experience) { return experience; }
}
