// Plain stand-in for Jade's JadeRayTraceCallback, written from this mod's calls.
package snownee.jade.api.callback;

import net.minecraft.world.phys.HitResult;
import snownee.jade.api.Accessor;

@FunctionalInterface
public interface JadeRayTraceCallback {
    Accessor<?> onRayTrace(HitResult hitResult, Accessor<?> accessor, Accessor<?> originalAccessor);
}
