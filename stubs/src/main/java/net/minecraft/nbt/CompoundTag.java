// Plain stand-in for Minecraft 1.21.1's CompoundTag, written from this mod's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Named values of any kind; a getter for a missing or differently typed entry gives 0 or "".
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putUUID(String key, UUID v) { values.put(key, v); }
    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long getLong(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }
    /**
     * A missing or non-UUID entry still gives a UUID here, where Minecraft's CompoundTag throws,
     * so hasUUID is the only check of presence.
     */
    public UUID getUUID(String key) { return values.get(key) instanceof UUID u ? u : new UUID(0L, 0L); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && values.equals(t.values); }
    @Override public int hashCode() { return values.hashCode(); }
    /**
     * Prints Java map text such as {a=1}, not the SNBT text Minecraft's CompoundTag prints.
     */
    @Override public String toString() { return values.toString(); }
}
