// Stand-in for Minecraft: hands out a vertex buffer per render type. Recording keeps every vertex drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Keeps the vertices of each render type in the order they were added. */
    class Recording implements MultiBufferSource {
        private final Map<RenderType, List<Vertex>> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            List<Vertex> list = buffers.computeIfAbsent(renderType, t -> new ArrayList<>());
            return new VertexConsumer() {
                // Attribute setters change the last vertex added for this render type, so
                // addVertex must come first, and a setter called before any vertex throws.
                private Vertex v() {
                    if (list.isEmpty()) throw new IllegalStateException("vertex attribute before addVertex");
                    return list.get(list.size() - 1);
                }
                @Override public VertexConsumer addVertex(float x, float y, float z) { list.add(new Vertex(x, y, z)); return this; }
                @Override public VertexConsumer setColor(int r, int g, int b, int a) { v().color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; return this; }
                @Override public VertexConsumer setUv(float u, float vv) { Vertex x = v(); x.u = u; x.v = vv; return this; }
                @Override public VertexConsumer setOverlay(int overlay) { v().overlay = overlay; return this; }
                @Override public VertexConsumer setLight(int light) { v().light = light; return this; }
                @Override public VertexConsumer setNormal(float x, float y, float z) { Vertex n = v(); n.nx = x; n.ny = y; n.nz = z; return this; }
            };
        }

        /** The render types asked for, in order. */
        public List<RenderType> renderTypes() { return List.copyOf(buffers.keySet()); }

        public List<Vertex> vertices(RenderType renderType) { return List.copyOf(buffers.getOrDefault(renderType, List.of())); }

        public List<Vertex> allVertices() {
            List<Vertex> out = new ArrayList<>();
            buffers.values().forEach(out::addAll);
            return out;
        }

        public void clear() { buffers.clear(); }
    }

    /** One recorded vertex: position after the pose, ARGB colour, uv, overlay, packed light, normal. */
    final class Vertex {
        public final float x, y, z;
        /**
         * A vertex never given a colour stays opaque white.
         */
        public int color = 0xFFFFFFFF, overlay, light;
        public float u, v, nx, ny, nz;

        Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

        public int alpha() { return color >>> 24; }

        @Override public String toString() { return String.format("(%.3f, %.3f, %.3f) argb=%08x uv=(%.3f, %.3f) light=%x", x, y, z, color, u, v, light); }
    }
}
