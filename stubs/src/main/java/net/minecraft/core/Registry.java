// Plain stand-in for Minecraft 1.21.1's Registry, written from this mod's calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// Holds what is registered under its ids; a registry with a default id answers unknown
// ids and values with that default, as the block, fluid and entity type registries do.
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.location());
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) { return byValue.getOrDefault(value, defaultId); }
    public T get(ResourceLocation id) { T v = byId.get(id); return v != null || defaultId == null ? v : byId.get(defaultId); }
}
