// Stand-in for Blaze3D's BufferBuilder (com.mojang.blaze3d.vertex): writes real vertex bytes into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    /** Vertices added through every BufferBuilder since start-up (for run reports). */
    private static long totalVertices;
    private final ByteBufferBuilder store;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private ByteBuffer buffer;
    private int at = -1;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder store, VertexFormat.Mode mode, VertexFormat format) {
        this.store = store;
        this.mode = mode;
        this.format = format;
    }

    public static long totalVertices() { return totalVertices; }

    /**
     * Unlike the game's BufferBuilder, which throws when the previous vertex lacks an element of
     * the format, this stub makes no such check. An element never set keeps whatever bytes its
     * slot already held, since take() clears the store without zeroing it.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        buffer = store.reserve(format.size);
        at = buffer.position();
        buffer.position(at + format.size);
        vertices++;
        totalVertices++;
        buffer.putFloat(at + format.position, x).putFloat(at + format.position + 4, y).putFloat(at + format.position + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        if (format.color >= 0) buffer.putInt(at + format.color, (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | r & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (format.uv0 >= 0) buffer.putFloat(at + format.uv0, u).putFloat(at + format.uv0 + 4, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (format.uv1 >= 0) buffer.putShort(at + format.uv1, (short) u).putShort(at + format.uv1 + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (format.uv2 >= 0) buffer.putShort(at + format.uv2, (short) u).putShort(at + format.uv2 + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (format.normal >= 0) buffer.putInt(at + format.normal, normal(x) | normal(y) << 8 | normal(z) << 16);
        return this;
    }

    private static int normal(float f) { return (byte) ((int) (Math.clamp(f, -1.0F, 1.0F) * 127.0F)) & 0xFF; }

    /** The built mesh, or null when no vertex was written. */
    @Nullable
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        if (vertices == 0) return null;
        if (vertices % mode.primitiveLength != 0) throw new IllegalStateException("Incomplete primitive: " + vertices + " vertices");
        return new MeshData(store.take(), new MeshData.DrawState(format, vertices, mode));
    }
}
