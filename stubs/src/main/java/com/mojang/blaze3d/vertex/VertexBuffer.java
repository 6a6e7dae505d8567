// Stand-in for Blaze3D's VertexBuffer (com.mojang.blaze3d.vertex): keeps the uploaded mesh; draw() counts it under the bound shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public class VertexBuffer implements AutoCloseable {
    @Nullable
    private static VertexBuffer bound;
    private final Usage usage;
    private ByteBuffer vertices;
    private MeshData.DrawState state;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() {
        if (closed) throw new IllegalStateException("VertexBuffer is closed");
        bound = this;
    }

    public static void unbind() { bound = null; }

    public void upload(MeshData mesh) {
        if (bound != this) throw new IllegalStateException("VertexBuffer not bound");
        vertices = mesh.vertexBuffer();
        state = mesh.drawState();
        mesh.close();
    }

    /**
     * Only counts the stored mesh under the set render type or bound shader, unlike the game,
     * which issues a GL draw call here.
     */
    public void draw() {
        if (bound != this) throw new IllegalStateException("VertexBuffer not bound");
        if (state != null) RenderSystem.recordDraw(state.mode(), state.vertexCount());
    }

    public int vertexCount() { return state == null ? 0 : state.vertexCount(); }

    @Override
    public void close() {
        closed = true;
        vertices = null;
        if (bound == this) bound = null;
    }

    public enum Usage { STATIC, DYNAMIC }
}
