// Plain stand-in for Minecraft 1.21.1's EnchantmentHelper, written from this mod's calls.
package net.minecraft.world.item.enchantment;

public final class EnchantmentHelper {}
