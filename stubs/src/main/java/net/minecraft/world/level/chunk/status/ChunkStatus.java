// Plain stand-in for Minecraft 1.21.1's ChunkStatus, written from this mod's calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
