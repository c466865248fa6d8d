// Plain stand-in for Minecraft 1.21.1's CollisionContext, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    static CollisionContext empty() { return new EntityCollisionContext(null); }
}
