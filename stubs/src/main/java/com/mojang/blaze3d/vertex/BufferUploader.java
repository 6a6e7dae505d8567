// Stand-in for Blaze3D's BufferUploader (com.mojang.blaze3d.vertex): "draws" a mesh by counting it under the bound shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        MeshData.DrawState state = mesh.drawState();
        RenderSystem.recordDraw(state.mode(), state.vertexCount());
        mesh.close();
    }
}
