// Plain stand-in for Minecraft 1.21.1's DataComponentType, written from this mod's calls.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
