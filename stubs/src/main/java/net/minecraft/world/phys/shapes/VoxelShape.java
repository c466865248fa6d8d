// Plain stand-in for Minecraft 1.21.1's VoxelShape, written from this mod's calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

// One box in block-local coordinates; an empty shape has no box.
public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) { this.box = box; }

    public boolean isEmpty() { return box == null; }

    public AABB bounds() { return box == null ? new AABB(0, 0, 0, 0, 0, 0) : box; }
}
