// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): a named uniform set, no GL program.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    @Nullable public final Uniform MODEL_VIEW_MATRIX;
    @Nullable public final Uniform PROJECTION_MATRIX;
    @Nullable public final Uniform SCREEN_SIZE;
    @Nullable public final Uniform FOG_START;
    @Nullable public final Uniform FOG_END;
    @Nullable public final Uniform FOG_COLOR;
    @Nullable public final Uniform CHUNK_OFFSET;

    /** A shader with the standard uniforms; chunk shaders (withChunkOffset) also have ChunkOffset. */
    public ShaderInstance(String name, boolean withChunkOffset) {
        this.name = name;
        MODEL_VIEW_MATRIX = add("ModelViewMat", 16);
        PROJECTION_MATRIX = add("ProjMat", 16);
        SCREEN_SIZE = add("ScreenSize", 2);
        FOG_START = add("FogStart", 1);
        FOG_END = add("FogEnd", 1);
        FOG_COLOR = add("FogColor", 4);
        CHUNK_OFFSET = withChunkOffset ? add("ChunkOffset", 3) : null;
    }

    private Uniform add(String uniform, int count) {
        Uniform u = new Uniform(uniform, count);
        uniforms.put(uniform, u);
        return u;
    }

    public String getName() { return name; }

    /**
     * Only these six uniforms are set. The game's version also fills samplers, ColorModulator,
     * GameTime and the other uniforms the shader declares.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        MODEL_VIEW_MATRIX.set(modelView.get(new float[16]));
        PROJECTION_MATRIX.set(projection.get(new float[16]));
        SCREEN_SIZE.set(new float[]{window.getWidth(), window.getHeight()});
        FOG_START.set(new float[]{RenderSystem.getShaderFogStart()});
        FOG_END.set(new float[]{RenderSystem.getShaderFogEnd()});
        FOG_COLOR.set(RenderSystem.getShaderFogColor());
    }

    public void apply() {
        for (Uniform u : uniforms.values()) u.upload();
    }

    /**
     * This does nothing here, while the game's clear unbinds the program.
     */
    public void clear() {}

    @Override
    public void close() {}
}
