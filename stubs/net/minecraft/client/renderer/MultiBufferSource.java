// Stand-in for Minecraft's MultiBufferSource: hands out a recording buffer per render type; endBatch keeps what was drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        /** Vertices flushed by endBatch, per render type (stand-in record). */
        public final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new LinkedHashMap<>();
        /** Text drawn in the world through Font.drawInBatch, at its transformed position (stand-in record). */
        public final List<Text> texts = new ArrayList<>();

        public record Text(String text, float x, float y, float z, int color, Font.DisplayMode mode) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new BufferBuilder());
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = pending.remove(renderType);
            if (builder != null && !builder.vertices.isEmpty()) {
                drawn.computeIfAbsent(renderType, type -> new ArrayList<>()).addAll(builder.vertices);
            }
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(pending.keySet())) {
                endBatch(type);
            }
        }

        /** Stand-in: all vertices drawn with render types of this name. */
        public List<BufferBuilder.Vertex> drawn(String renderTypeName) {
            List<BufferBuilder.Vertex> out = new ArrayList<>();
            drawn.forEach((type, vertices) -> {
                if (type.name().equals(renderTypeName)) {
                    out.addAll(vertices);
                }
            });
            return out;
        }

        /** Stand-in: forgets everything recorded (start of a frame). */
        public void clear() {
            pending.clear();
            drawn.clear();
            texts.clear();
        }
    }
}
