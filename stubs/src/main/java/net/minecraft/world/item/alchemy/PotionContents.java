// Plain stand-in for Minecraft 1.21.1's PotionContents, written from this mod's calls.
package net.minecraft.world.item.alchemy;

public final class PotionContents {}
