// Plain stand-in for Flywheel's VisualManager, written from this mod's calls.
package dev.engine_room.flywheel.api.visualization;

public interface VisualManager<T> {
    void queueAdd(T obj);
}
