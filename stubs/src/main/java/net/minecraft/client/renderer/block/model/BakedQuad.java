// Plain stand-in for Minecraft 1.21.1's BakedQuad, written from this mod's calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/**
 * Corners are float arrays here; the game's quad packs its vertices into an int array.
 */
public class BakedQuad {
    private final float[][] vertices;
    private final int tintIndex;
    private final Direction direction;

    public BakedQuad(float[][] vertices, int tintIndex, Direction direction) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
    }

    public float[][] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }
}
