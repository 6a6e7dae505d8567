// Stand-in for Minecraft's FogRenderer (net.minecraft.client.renderer): vanilla-like fog colour and planes, with NeoForge's fog events.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class FogRenderer {
    private static float fogRed, fogGreen, fogBlue;

    /**
     * The frame's fog colour: the clear-sky fog by daylight, pulled toward the sky colour with render distance, dimmed
     * by rain and thunder (water and lava have their own); then ViewportEvent.ComputeFogColor may change it.
     */
    public static void setupColor(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks, float darkenWorldAmount) {
        FogType fluid = camera.getFluidInCamera();
        if (fluid == FogType.WATER) {
            fogRed = 0.02F;
            fogGreen = 0.02F;
            fogBlue = 0.2F;
        } else if (fluid == FogType.LAVA) {
            fogRed = 0.6F;
            fogGreen = 0.1F;
            fogBlue = 0.0F;
        } else if (fluid == FogType.POWDER_SNOW) {
            fogRed = 0.623F;
            fogGreen = 0.734F;
            fogBlue = 0.785F;
        } else {
            float daylight = Mth.clamp(Mth.cos(level.getTimeOfDay(partialTick) * Mth.TWO_PI) * 2.0F + 0.5F, 0.0F, 1.0F);
            // Biome fog colour 0xC0D8FF, scaled by daylight as the overworld's brightness-dependent fog.
            fogRed = 0.753F * (daylight * 0.94F + 0.06F);
            fogGreen = 0.847F * (daylight * 0.94F + 0.06F);
            fogBlue = 1.0F * (daylight * 0.91F + 0.09F);
            Vec3 sky = level.getSkyColor(camera.getPosition(), partialTick);
            float toSky = 1.0F - (float) Math.pow(0.25F + 0.75F * renderDistanceChunks / 32.0F, 0.25);
            fogRed += ((float) sky.x - fogRed) * toSky;
            fogGreen += ((float) sky.y - fogGreen) * toSky;
            fogBlue += ((float) sky.z - fogBlue) * toSky;
            float rain = level.getRainLevel(partialTick);
            if (rain > 0.0F) {
                float dim = 1.0F - rain * 0.5F;
                fogRed *= dim;
                fogGreen *= dim;
                fogBlue *= dim;
            }
            float thunder = level.getThunderLevel(partialTick);
            if (thunder > 0.0F) {
                float dim = 1.0F - thunder * 0.5F;
                fogRed *= dim;
                fogGreen *= dim;
                fogBlue *= dim;
            }
        }
        if (darkenWorldAmount > 0.0F) {
            fogRed = fogRed * (1.0F - darkenWorldAmount) + fogRed * 0.7F * darkenWorldAmount;
            fogGreen = fogGreen * (1.0F - darkenWorldAmount) + fogGreen * 0.6F * darkenWorldAmount;
            fogBlue = fogBlue * (1.0F - darkenWorldAmount) + fogBlue * 0.6F * darkenWorldAmount;
        }
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick, fogRed, fogGreen, fogBlue);
        NeoForge.EVENT_BUS.post(event);
        fogRed = event.getRed();
        fogGreen = event.getGreen();
        fogBlue = event.getBlue();
        RenderSystem.clearColor(fogRed, fogGreen, fogBlue, 0.0F);
    }


    public static void levelFogColor() { RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue); }

    /** The vanilla fog planes for the camera's medium and mode, set on RenderSystem, then ViewportEvent.RenderFog (canceled = use its planes). */
    public static void setupFog(Camera camera, FogRenderer.FogMode fogMode, float farPlaneDistance, boolean shouldCreateFog, float partialTick) {
        FogType type = camera.getFluidInCamera();
        float start, end;
        FogShape shape = FogShape.SPHERE;
        if (type == FogType.LAVA) {
            start = 0.25F;
            end = 1.0F;
        } else if (type == FogType.POWDER_SNOW) {
            start = 0.0F;
            end = 2.0F;
        } else if (type == FogType.WATER) {
            start = -8.0F;
            end = 96.0F;
            shape = FogShape.CYLINDER;
        } else if (shouldCreateFog) {
            start = farPlaneDistance * 0.05F;
            end = Math.min(farPlaneDistance, 192.0F) * 0.5F;
        } else if (fogMode == FogMode.FOG_SKY) {
            start = 0.0F;
            end = farPlaneDistance;
            shape = FogShape.CYLINDER;
        } else {
            float band = Mth.clamp(farPlaneDistance / 10.0F, 4.0F, 64.0F);
            start = farPlaneDistance - band;
            end = farPlaneDistance;
            shape = FogShape.CYLINDER;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(fogMode, type, camera, partialTick, start, end);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            RenderSystem.setShaderFogStart(event.getNearPlaneDistance());
            RenderSystem.setShaderFogEnd(event.getFarPlaneDistance());
        }
    }

    public static float[] fogColor() { return new float[]{fogRed, fogGreen, fogBlue}; }

    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
