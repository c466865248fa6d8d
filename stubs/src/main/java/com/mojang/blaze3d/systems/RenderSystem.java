// Plain stand-in for Minecraft 1.21.1's RenderSystem, written from this mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;

// The projection in force: what is drawn now goes through it onto the screen.
public final class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    private RenderSystem() {}

    public static void setProjectionMatrix(Matrix4f projectionMatrix, VertexSorting vertexSorting) {
        RenderSystem.projectionMatrix = new Matrix4f(projectionMatrix);
        RenderSystem.vertexSorting = vertexSorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }
}
