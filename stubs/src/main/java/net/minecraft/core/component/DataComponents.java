// Plain stand-in for Minecraft 1.21.1's DataComponents, written from this mod's calls.
package net.minecraft.core.component;

import net.minecraft.world.item.alchemy.PotionContents;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("minecraft:potion_contents");
}
