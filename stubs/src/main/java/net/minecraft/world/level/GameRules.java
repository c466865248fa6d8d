// Plain stand-in for Minecraft 1.21.1's GameRules, written from this mod's calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

// Each set of rules holds its own value of every rule, made from the rule's key on first use.
public class GameRules {
    // Changing the radius re-sets the overworld's spawn, which replaces its spawn chunk ticket.
    public static final Key<IntegerValue> RULE_SPAWN_CHUNK_RADIUS = new Key<>("spawnChunkRadius", () -> new IntegerValue(2, (server, value) -> {
        ServerLevel overworld = server.overworld();
        overworld.setDefaultSpawnPos(overworld.getSharedSpawnPos(), overworld.getSharedSpawnAngle());
    }));
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.factory.get()); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        private Key(String id, Supplier<T> factory) { this.id = id; this.factory = factory; }

        public String getId() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {}

    // Setting a value runs the rule's change callback on the server.
    public static class IntegerValue extends Value<IntegerValue> {
        private final BiConsumer<MinecraftServer, IntegerValue> callback;
        private int value;

        private IntegerValue(int value, BiConsumer<MinecraftServer, IntegerValue> callback) { this.value = value; this.callback = callback; }

        public int get() { return value; }

        public void set(int value, MinecraftServer server) {
            this.value = value;
            if (server != null) callback.accept(server, this);
        }
    }
}
