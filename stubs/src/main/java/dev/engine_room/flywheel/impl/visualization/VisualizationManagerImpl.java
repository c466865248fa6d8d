// Plain stand-in for Flywheel's VisualizationManagerImpl, written from this mod's calls.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.visualization.VisualManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationManagerImpl {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();
    private final Visuals<BlockEntity> blockEntities = new Visuals<>();

    public static VisualizationManagerImpl get(LevelAccessor level) {
        return MANAGERS.computeIfAbsent(level, l -> new VisualizationManagerImpl());
    }

    public static void reset(LevelAccessor level) {
        MANAGERS.put(level, new VisualizationManagerImpl());
    }

    public VisualManager<BlockEntity> blockEntities() {
        return blockEntities;
    }

    public static final class Visuals<T> implements VisualManager<T> {
        public final List<T> queued = new ArrayList<>();

        @Override
        public void queueAdd(T obj) {
            // Only records the object, where Flywheel later turns queued objects into visuals.
            queued.add(obj);
        }
    }
}
