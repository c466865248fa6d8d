// Plain stand-in for Minecraft 1.21.1's Attributes, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ATTACK_DAMAGE = of("generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> ATTACK_SPEED = of("generic.attack_speed", 4.0, 0.0, 1024.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("player.block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("player.entity_interaction_range", 3.0, 0.0, 64.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of("generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> MAX_HEALTH = of("generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("generic.movement_speed", 0.7, 0.0, 1024.0);

    private Attributes() {}

    /**
     * Each attribute is wrapped in an unregistered direct holder here, while Minecraft registers
     * it in the attribute registry.
     */
    private static Holder<Attribute> of(String id, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("attribute.name." + id, defaultValue, min, max));
    }
}
