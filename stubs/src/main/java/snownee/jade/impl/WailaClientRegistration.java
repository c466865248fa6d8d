// Plain stand-in for Jade's WailaClientRegistration, written from this mod's calls.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import snownee.jade.api.Accessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.callback.JadeRayTraceCallback;

public class WailaClientRegistration implements IWailaClientRegistration {
    public static final WailaClientRegistration INSTANCE = new WailaClientRegistration();
    private final List<Map.Entry<Integer, JadeRayTraceCallback>> callbacks = new ArrayList<>();
    public boolean showDetailsPressed;

    @Override
    public void addRayTraceCallback(int priority, JadeRayTraceCallback callback) {
        callbacks.add(Map.entry(priority, callback));
        callbacks.sort(Comparator.comparingInt(Map.Entry::getKey));
    }

    @Override
    public EntityAccessor.Builder entityAccessor() {
        return new EntityAccessor.Builder();
    }

    @Override
    public boolean isShowDetailsPressed() {
        return showDetailsPressed;
    }

    // The accessor Jade would show for a hit: its own for an entity hit (in the player's level), then each callback in priority order.
    public Accessor<?> accessorFor(HitResult hit, Player player) {
        // Only an entity hit gets an accessor here, so for a block hit the callbacks start from
        // null, whereas Jade builds a block accessor for it.
        Accessor<?> original = hit instanceof EntityHitResult e ? entityAccessor().level(player.level())
                .player(player).serverData(new CompoundTag()).showDetails(showDetailsPressed).hit(e)
                .entity(e.getEntity()).build() : null;
        Accessor<?> current = original;
        for (Map.Entry<Integer, JadeRayTraceCallback> callback : callbacks) {
            current = callback.getValue().onRayTrace(hit, current, original);
        }
        return current;
    }
}
