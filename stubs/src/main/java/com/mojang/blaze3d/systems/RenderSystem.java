// Stand-in for Blaze3D's RenderSystem (com.mojang.blaze3d.systems): keeps fog, shader, texture and draw state; never calls GL.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static Thread renderThread;
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static final float[] FOG_COLOR = {0F, 0F, 0F, 0F};
    private static ShaderInstance shader;
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static boolean blend, depthTest, depthMask = true, cull = true;
    /** Quads drawn since the last {@link #takeDrawnQuads()}, keyed by render type, else by shader and texture. */
    private static final Map<String, Integer> DRAWN = new TreeMap<>();
    private static String renderType;

    private RenderSystem() {}

    /** Makes the calling thread the render thread (the game does this at start-up). */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r;
        FOG_COLOR[1] = g;
        FOG_COLOR[2] = b;
        FOG_COLOR[3] = a;
    }

    public static void setShaderFogColor(float r, float g, float b) { setShaderFogColor(r, g, b, 1.0F); }

    /** The live array, as in the game. */
    public static float[] getShaderFogColor() { return FOG_COLOR; }

    public static void setShaderFogShape(FogShape shape) { }

    public static void clearColor(float r, float g, float b, float a) {
    }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { SHADER_TEXTURES[unit] = texture; }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() { depthTest = true; }

    public static void depthMask(boolean mask) { depthMask = mask; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    /** Names the RenderType whose state is set up (null when cleared), for the draw counts. */
    public static void setRenderTypeLabel(String name) { renderType = name; }

    /** Counts a draw of {@code vertices} vertices under the set-up render type, else the bound shader and texture 0. */
    public static void recordDraw(VertexFormat.Mode mode, int vertices) {
        String key = renderType != null ? renderType : (shader == null ? "none" : shader.getName()) + " " + SHADER_TEXTURES[0];
        int quads = mode == VertexFormat.Mode.QUADS ? vertices / 4 : vertices / Math.max(1, mode.primitiveLength);
        DRAWN.merge(key, quads, Integer::sum);
    }

    /** Quads drawn per shader since the last call, then resets the count (the frame pipeline calls this once a frame). */
    public static Map<String, Integer> takeDrawnQuads() {
        Map<String, Integer> out = new TreeMap<>(DRAWN);
        DRAWN.clear();
        return out;
    }
}
