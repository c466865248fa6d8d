// Plain stand-in for Minecraft 1.21.1's VertexConsumer, written from this mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha, int light, int overlay) {
        var step = quad.getDirection().getNormal();
        Vector3f n = pose.normal().transform(new Vector3f(step.getX(), step.getY(), step.getZ())).normalize();
        for (float[] v : quad.getVertices()) {
            addVertex(pose.pose(), v[0], v[1], v[2]).setColor(red, green, blue, alpha).setUv(v[3], v[4])
                    .setOverlay(overlay).setLight(light).setNormal(n.x, n.y, n.z);
        }
    }
}
