// Stand-in for Blaze3D's MeshData (com.mojang.blaze3d.vertex): the built vertex bytes and their draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public final class MeshData implements AutoCloseable {
    private ByteBuffer vertices;
    private final DrawState drawState;

    MeshData(ByteBuffer vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertices; }

    public DrawState drawState() { return drawState; }

    @Override
    public void close() { vertices = null; }

    public record DrawState(VertexFormat format, int vertexCount, VertexFormat.Mode mode) {}
}
