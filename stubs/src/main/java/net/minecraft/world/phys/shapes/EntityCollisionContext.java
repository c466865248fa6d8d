// Plain stand-in for Minecraft 1.21.1's EntityCollisionContext, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
