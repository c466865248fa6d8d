// Plain stand-in for Minecraft 1.21.1's VertexSorting, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

// The order a buffer's quads are drawn in, by their centres: the farthest first.
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0.0F, 0.0F, 0.0F);
    VertexSorting ORTHOGRAPHIC_Z = byDistance(centre -> -centre.z());

    static VertexSorting byDistance(float x, float y, float z) {
        return byDistance(new Vector3f(x, y, z));
    }

    static VertexSorting byDistance(Vector3f origin) {
        return byDistance(origin::distanceSquared);
    }

    static VertexSorting byDistance(DistanceFunction distance) {
        return centres -> IntStream.range(0, centres.length).boxed()
                .sorted(Comparator.comparingDouble(i -> -distance.apply(centres[i]))).mapToInt(Integer::intValue).toArray();
    }

    int[] sort(Vector3f[] centres);

    interface DistanceFunction {
        float apply(Vector3f centre);
    }
}
