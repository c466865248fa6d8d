// Plain stand-in for Minecraft 1.21.1's MapColor, written from this mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public final int id, col;

    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
