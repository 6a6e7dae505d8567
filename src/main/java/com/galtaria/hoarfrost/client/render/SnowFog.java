/*
 * Holds the snow-fog state in static fields. setTerrain records the near and far planes, a seam
 * distance and a strength, and arms a one-shot flag. afterSetup, when it is called for a terrain
 * pass with the flag armed, disarms the flag and narrows the shader fog to those planes. clear
 * disarms the flag and zeroes the strength. The colour and the distant-land source are set
 * separately, and every value is read back through the static accessors.
 */
package com.galtaria.hoarfrost.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.IntSupplier;

/** Holds the terrain fog planes, the fog colour and the distant-land reach for the snow fog. */
public final class SnowFog {
    /** Default source: no distant land known. */
    private static final IntSupplier NO_DISTANT_LAND = () -> 0;

    private static boolean terrain;
    private static float near;
    private static float far;
    private static float seam;
    private static float strength;

    /** Fog colour. */
    private static float red;
    private static float green;
    private static float blue;

    /**
     * Starts as a source that returns zero, so distantReach reports 0 until setDistantLand
     * replaces it.
     */
    private static IntSupplier distantLand = NO_DISTANT_LAND;

    private SnowFog() {
    }

    /**
     * Blends the clear and hazy fog distances by their reciprocals, with k clamped to [0, 1].
     */
    public static float hazeDistance(float clear, float hazy, float k) {
        float t = Math.clamp(k, 0.0f, 1.0f);

        // Interpolates in reciprocal space: k=0 gives clear and k=1 gives hazy. For example,
        // clear=100, hazy=20 and k=0.5 gives 1/(0.01 + 0.04*0.5) = 1/0.03 ≈ 33.3, which is nearer
        // the hazy value than a linear blend (60) would be.
        return 1.0f / (1.0f / clear + (1.0f / hazy - 1.0f / clear) * t);
    }

    /** Sets the source that reports how far, in blocks, land is drawn beyond the loaded chunks. */
    public static void setDistantLand(IntSupplier blocks) {
        distantLand = blocks;
    }

    /** The distant-land reach in blocks, or zero when no source has reported one. */
    public static int distantReach() {
        return distantLand.getAsInt();
    }

    /**
     * Arms a single application for the next terrain afterSetup. vanillaFar is only stored as seam
     * and is read back through seam().
     */
    public static void setTerrain(float nearPlane, float farPlane, float vanillaFar, float k) {
        terrain = true;
        near = nearPlane;
        far = farPlane;
        seam = vanillaFar;
        strength = k;
    }

    /**
     * Disarms any pending planes so the next afterSetup does nothing, and strength() then reads 0.
     * near, far and seam keep their last values.
     */
    public static void clear() {
        terrain = false;
        strength = 0.0f;
    }

    public static void setColor(float r, float g, float b) {
        red = r;
        green = g;
        blue = b;
    }

    /** Applies the pending terrain fog planes once, after the fog setup of a terrain pass. */
    public static void afterSetup(boolean terrainMode) {
        if (!terrainMode || !terrain) return;

        // The flag is reset before the distance check, so each setTerrain applies at most once,
        // even when the current fog is already tighter.
        terrain = false;

        // Only tighten the fog when the current fog reaches past our far plane.
        if (RenderSystem.getShaderFogEnd() > far + 0.5f) {
            // With a current fog end of 192 and far=96, 192 > 96.5, so the start and end become
            // near and far. With an end of 96.3 the fog is left as it is.
            RenderSystem.setShaderFogStart(near);
            RenderSystem.setShaderFogEnd(far);
        }
    }

    public static float strength() {
        return strength;
    }

    public static float near() {
        return near;
    }

    public static float far() {
        return far;
    }

    public static float seam() {
        return seam;
    }

    public static float red() {
        return red;
    }

    public static float green() {
        return green;
    }

    public static float blue() {
        return blue;
    }
}
