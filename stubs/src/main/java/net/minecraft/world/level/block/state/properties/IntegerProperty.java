// Plain stand-in for Minecraft 1.21.1's IntegerProperty, written from this mod's calls.
package net.minecraft.world.level.block.state.properties;

public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name) { super(name); }

    // The range is not checked by the stand-in.
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name); }
}
