// Plain stand-in for Minecraft 1.21.1's Zombie, written from this mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        // Armor stays unset here; Minecraft gives a zombie 2 armor.
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(35.0);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.23);
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3.0);
    }
}
