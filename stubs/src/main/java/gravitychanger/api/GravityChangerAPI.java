// Plain stand-in for Gravity Changer's GravityChangerAPI, written from this mod's calls.
package gravitychanger.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public final class GravityChangerAPI {
    private static final Map<Entity, Direction> GRAVITY = new WeakHashMap<>();

    private GravityChangerAPI() {}

    public static Direction getGravityDirection(Entity entity) {
        return GRAVITY.getOrDefault(entity, Direction.DOWN);
    }

    public static void setGravityDirection(Entity entity, Direction direction) {
        GRAVITY.put(entity, direction);
    }
}
