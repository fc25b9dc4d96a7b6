// Stand-in for Minecraft's BufferBuilder: records each vertex (position, colour, uv, overlay, light, normal) in a list.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Minecraft's BufferBuilder, which writes only the elements of its vertex format and throws
 * when a finished vertex lacks one, this stub keeps every element and leaves unset ones at the
 * defaults below.
 */
public class BufferBuilder implements VertexConsumer {
    public final List<Vertex> vertices = new ArrayList<>();

    private Vertex current() {
        if (vertices.isEmpty()) {
            throw new IllegalStateException("Not building a vertex");
        }
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        Vertex v = new Vertex();
        v.x = x;
        v.y = y;
        v.z = z;
        vertices.add(v);
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        Vertex v = current();
        v.red = red;
        v.green = green;
        v.blue = blue;
        v.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        current().overlay = packedOverlay;
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        current().light = packedLight;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex v = current();
        v.normalX = x;
        v.normalY = y;
        v.normalZ = z;
        return this;
    }

    public static final class Vertex {
        public float x, y, z;
        public float red = 1.0F, green = 1.0F, blue = 1.0F, alpha = 1.0F;
        public float u, v;
        public int overlay;
        public int light;
        public float normalX, normalY, normalZ;

        @Override
        public String toString() {
            return "Vertex[" + x + ", " + y + ", " + z + " rgba=" + red + "," + green + "," + blue + "," + alpha + "]";
        }
    }
}
