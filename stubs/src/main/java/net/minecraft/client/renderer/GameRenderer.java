// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the per-frame pipeline and its shaders; keeps a report of each frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class GameRenderer implements AutoCloseable {
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle", false);
    private static final ShaderInstance SOLID = new ShaderInstance("rendertype_solid", true);
    private static final ShaderInstance CUTOUT_MIPPED = new ShaderInstance("rendertype_cutout_mipped", true);
    private static final ShaderInstance CUTOUT = new ShaderInstance("rendertype_cutout", true);
    private static final ShaderInstance TRANSLUCENT = new ShaderInstance("rendertype_translucent", true);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private int frames;
    @Nullable private FrameReport lastFrame;

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public static ShaderInstance getParticleShader() { return PARTICLE; }

    public static ShaderInstance getRendertypeSolidShader() { return SOLID; }

    public static ShaderInstance getRendertypeCutoutMippedShader() { return CUTOUT_MIPPED; }

    public static ShaderInstance getRendertypeCutoutShader() { return CUTOUT; }

    public static ShaderInstance getRendertypeTranslucentShader() { return TRANSLUCENT; }

    public Camera getMainCamera() { return mainCamera; }

    public LightTexture lightTexture() { return lightTexture; }

    /** The far plane in blocks: the effective render distance in chunks times 16. */
    public float getRenderDistance() { return minecraft.options.getEffectiveRenderDistance() * 16.0F; }

    public float getDarkenWorldAmount(float partialTick) { return 0.0F; }

    public Matrix4f getProjectionMatrix(double fov) {
        var window = minecraft.getWindow();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / Math.max(1, window.getHeight()),
                0.05F, getRenderDistance() * 4.0F);
    }

    /**
     * One frame, as the game's render loop does it: RenderFrameEvent.Pre, the camera from the player, the lightmap (sky
     * darkening), then the level pass (fog colour event, setupFog posting ViewportEvent.RenderFog for sky and terrain,
     * section meshes and layers with their stage events, clouds, renderSnowAndRain, AFTER_WEATHER), RenderFrameEvent.Post.
     * Returns what the frame did (also kept as lastFrame()).
     */
    public FrameReport render(float partialTick) {
        DeltaTracker delta = new DeltaTracker.DefaultValue(partialTick);
        RenderSystem.takeDrawnQuads();
        long verticesBefore = BufferBuilder.totalVertices();
        frames++;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(delta));
        var level = minecraft.level;
        if (level != null) {
            if (minecraft.player != null) mainCamera.setup(level, minecraft.player, false, false, partialTick);
            lightTexture.updateLightTexture(partialTick);
            Matrix4f projection = getProjectionMatrix(minecraft.options.fov().get());
            Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
            minecraft.levelRenderer.renderLevel(delta, false, mainCamera, this, lightTexture, modelView, projection);
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(delta));
        LevelRenderer lr = minecraft.levelRenderer;
        lastFrame = new FrameReport(frames, partialTick, level != null, FogRenderer.fogColor(),
                lr.skyFogStart(), lr.skyFogEnd(), RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd(),
                RenderSystem.getShaderFogColor().clone(), lr.skyColor(), lr.cloudColor(), lightTexture.skyDarken(),
                lr.lastPrecipitation(), lr.weatherColumns(), lr.layerQuads(), lr.spriteQuads(), RenderSystem.takeDrawnQuads(),
                BufferBuilder.totalVertices() - verticesBefore, lr.sectionsCompiled());
        return lastFrame;
    }

    @Nullable
    public FrameReport lastFrame() { return lastFrame; }

    @Override
    public void close() { lightTexture.close(); }

    /**
     * What one frame did. fogColor: the colour after ViewportEvent.ComputeFogColor. skyFog*: planes after the FOG_SKY
     * setup; fogStart/fogEnd/shaderFogColor: the shader fog after the FOG_TERRAIN setup (what terrain is drawn with).
     * skyColor/cloudColor/skyDarken: as read from the ClientLevel. precipitation: the first weather column's kind
     * renderSnowAndRain drew, weatherColumns per kind. layerQuads: section quads drawn per chunk layer; spriteQuads: the
     * same per sprite (e.g. "hoarfrost:block/leaf_snow_top"); drawnQuads: every draw (sections, cover, flakes, weather) per
     * render type, or "shader texture" outside one (e.g. "particle minecraft:textures/environment/snow.png"); verticesWritten: vertices added to BufferBuilders this frame; sectionsCompiled: meshes rebuilt.
     */
    public record FrameReport(int frame, float partialTick, boolean levelRendered, float[] fogColor,
            float skyFogStart, float skyFogEnd, float fogStart, float fogEnd, float[] shaderFogColor,
            Vec3 skyColor, Vec3 cloudColor, float skyDarken,
            Biome.Precipitation precipitation, Map<Biome.Precipitation, Integer> weatherColumns,
            Map<String, Integer> layerQuads, Map<String, Integer> spriteQuads, Map<String, Integer> drawnQuads,
            long verticesWritten, int sectionsCompiled) {
        /** Quads drawn this frame whose sprite name contains the fragment (e.g. "leaf_snow"). */
        public int quadsWithSprite(String fragment) {
            return spriteQuads.entrySet().stream().filter(e -> e.getKey().contains(fragment)).mapToInt(Map.Entry::getValue).sum();
        }

        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT,
                    "frame %d: fog colour %.3f %.3f %.3f; sky fog %.1f..%.1f; terrain fog %.1f..%.1f alpha %.2f; sky %s; clouds %s; darken %.3f; "
                            + "precipitation %s %s; layers %s; sprites %s; drawn %s; vertices %d; sections rebuilt %d",
                    frame, fogColor[0], fogColor[1], fogColor[2], skyFogStart, skyFogEnd, fogStart, fogEnd, shaderFogColor[3],
                    skyColor, cloudColor, skyDarken, precipitation, weatherColumns, layerQuads, spriteQuads, drawnQuads,
                    verticesWritten, sectionsCompiled);
        }
    }
}
