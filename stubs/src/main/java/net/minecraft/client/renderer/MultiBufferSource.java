// Plain stand-in for Minecraft 1.21.1's MultiBufferSource, written from this mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new HashMap<>();
        public final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return building.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch() {
            for (RenderType renderType : List.copyOf(building.keySet())) endBatch(renderType);
        }

        /**
         * The vertices are only added to drawn; the game's buffer source draws them to the screen.
         */
        public void endBatch(RenderType renderType) {
            BufferBuilder builder = building.remove(renderType);
            if (builder != null) drawn.computeIfAbsent(renderType, type -> new ArrayList<>()).addAll(builder.vertices);
        }
    }
}
