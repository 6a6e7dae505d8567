/*
 * Draws every live entry of a Flakes particle store as one batch of camera-facing textured quads
 * using the particle shader, lit by the light texture. render sets up blending, depth and texture
 * state, lets write fill a BufferBuilder over a reused native byte buffer, draws the mesh once and
 * then restores that state. write interpolates each flake by the partial tick, culls it against a
 * view cone, and picks a sprite column, size, fade and orientation for it. A flake is drawn as a
 * plain billboard, a spinning or tumbling crystal, a motion streak or a close-up bokeh disc. The
 * number of quads written is kept for lastCount, and close frees the byte buffer.
 */
package com.galtaria.hoarfrost.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galtaria.hoarfrost.Hoarfrost;
import com.galtaria.hoarfrost.sim.Flakes;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class FlakeRenderer implements AutoCloseable {
    private static final ResourceLocation TEXTURE = Hoarfrost.id("textures/fx/flakes.png");
    /**
     * The sprite sheet has 16 equal columns, and a flake's sheetShape picks its column, so column
     * u runs from shape/16 to (shape+1)/16.
     */
    private static final int SPRITES = 16;
    private static final int STREAK = 8;
    private static final int BOKEH = 9;

    /** Scale from stored flake size to world blocks (all kinds except 5). */
    private static final float SIZE_SCALE = 0.022f;
    /** Minimum world-space size per block of distance; smaller flakes are enlarged and faded. */
    private static final float MIN_ANGLE = 0.003f;
    /** Below this size per block of distance, detailed crystal shapes fall back to the plain sprite. */
    private static final float DETAIL_ANGLE = 0.007f;
    /** Share of the quad that the sprite's visible disc fills. */
    private static final float FILL = 0.72f;
    /** Flakes closer than this are drawn as a soft bokeh disc. */
    private static final float FOCUS = 0.5f;
    /**
     * Minimum motion across the line of sight, in blocks per tick, before a flake can become a
     * streak.
     */
    private static final float STREAK_SPEED = 0.14f;

    /**
     * Initial capacity of 2 << 20 bytes, reused by every frame's BufferBuilder and released only
     * by close.
     */
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(2 << 20);
    private int lastCount;

    public int lastCount() {
        return lastCount;
    }

    public void render(Flakes flakes,
                       LightTexture lightTexture, Camera camera, float pt,
                       double camX, double camY, double camZ) {
        // Returning here skips every render state change, and lastCount reads 0.
        if (flakes.count() == 0) {
            lastCount = 0;
            return;
        }

        lightTexture.turnOnLightLayer();
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so overlapping translucent flakes do not hide each
        // other; the mask is turned back on after drawing.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        Minecraft.getInstance().getTextureManager().getTexture(TEXTURE).setFilter(true, false);
        RenderSystem.setShaderTexture(0, TEXTURE);

        var buffer = new BufferBuilder(
                bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);

        write(buffer, flakes, camX, camY, camZ, pt,
                camera.getLeftVector(), camera.getUpVector(), camera.getLookVector(), viewCone());

        // build can return null when no vertex was added, for example when every flake was culled,
        // and the draw is then skipped.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        lightTexture.turnOffLightLayer();
    }

    /**
     * Returns the cosine of the widest kept angle from the look direction. The vertical
     * half-tangent is scaled by sqrt(1 + aspect²) to reach the screen corner. Example: fov 70
     * gives vfov 91°, and at aspect 16:9 the corner angle is about 64.3°; adding 0.15 rad gives
     * about 72.9°, so the result is cos ≈ 0.29. The angle is capped at 90°, where the cosine is 0
     * and the whole front half is kept.
     */
    private static float viewCone() {
        var win = Minecraft.getInstance().getWindow();
        Minecraft mc = Minecraft.getInstance();
        // widen the configured fov and add a margin, so flakes at the screen corners are kept
        double vfov = Math.toRadians(mc.options.fov().get() * 1.3);
        // The height is kept at least 1 so a zero-height window cannot divide by zero.
        double aspect = (double) win.getWidth() / Math.max(1, win.getHeight());
        double hfov = Math.atan(Math.tan(vfov * 0.5) * Math.sqrt(1 + aspect * aspect));
        return (float) Math.cos(Math.min(hfov + 0.15, Math.PI / 2));
    }

    private void write(BufferBuilder buffer, Flakes flakes,
                       double camX, double camY, double camZ, float pt,
                       Vector3f leftVector, Vector3f upVector, Vector3f lookVector, float viewCos) {
        int quads = 0;
        // Two passes: all other kinds first, then kind 5
        for (boolean clouds : new boolean[]{false, true}) {
            // Entries at or above highWater are never read, and entries of kind 0 or with alpha at
            // most 0.01 are skipped.
            int high = flakes.highWater();
            for (int i = 0; i < high; i++) {
                byte kind = flakes.kind[i];
                if (kind == 0 || flakes.alpha[i] <= 0.01f) {
                    continue;
                }
                // Each pass takes only its own kinds, so all kind 5 quads land after every other
                // kind in the buffer.
                if ((kind == 5) != clouds) {
                    continue;
                }

                // Position is interpolated from the previous to the current tick by pt and made
                // camera-relative before narrowing to float.
                float px = (float) (Mth.lerp(pt, flakes.prevX[i], flakes.x[i]) - camX);
                float py = (float) (Mth.lerp(pt, flakes.prevY[i], flakes.y[i]) - camY);
                float pz = (float) (Mth.lerp(pt, flakes.prevZ[i], flakes.z[i]) - camZ);

                // dot is the distance along the view direction. A flake other than kind 5 is
                // dropped when it is less than 0.05 in front, or when it is beyond 1 block and its
                // angle to the view exceeds the view cone.
                float dot = px * lookVector.x() + py * lookVector.y() + pz * lookVector.z();
                float dist = Mth.sqrt(px * px + py * py + pz * pz);
                // kind 5 is culled only once it lies entirely behind the camera
                if (kind == 5
                        ? dot < -flakes.size[i]
                        : dot < 0.05f || (dot < dist * viewCos && dist > 1f)) {
                    continue;
                }

                // kind 5 sizes are already in blocks, the other kinds are scaled by SIZE_SCALE
                float size = kind == 5 ? flakes.size[i] : flakes.size[i] * SIZE_SCALE;
                float alpha = flakes.alpha[i] * switch (kind) {
                    case 2 -> 0.80f;
                    case 3 -> 0.70f;
                    case 4 -> flakes.shape[i] == 7 ? 0.42f : 0.90f;
                    case 5 -> 0.55f * smoothstep(flakes.size[i] * 0.25f,
                            flakes.size[i] * 1.0f, dist);
                    default -> 0.92f;
                };
                int sheetShape = flakes.shape[i];
                boolean proceduralDetail = sheetShape == 2 || sheetShape == 3
                        || sheetShape == 4 || sheetShape == 5;
                // Example: a stored size of 3 gives 0.066 blocks, which falls below dist * 0.007
                // beyond about 9.4 blocks, so past that distance the plain sprite in column 1 is
                // used.
                if (proceduralDetail && size < dist * DETAIL_ANGLE) {
                    sheetShape = 1;
                    proceduralDetail = false;
                }
                // never smaller than MIN_ANGLE of the distance; flakes below that are faded instead
                float world = Math.max(size, dist * MIN_ANGLE);
                // Undersized flakes fade toward a floor of 0.6. For example, 0.012 blocks at
                // distance 20 is 0.2 of the 0.06 minimum, which gives a factor of 0.8.
                alpha *= Math.min(1f, 0.6f + size / Math.max(0.0001f, dist * MIN_ANGLE));
                // closer than FOCUS: swap for a larger, fainter bokeh disc
                boolean defocused = kind != 2
                        && kind != 5
                        && dist < FOCUS
                        && sheetShape != 7;
                // The disc is 2.6 times larger, and its fade goes from 0.2 at distance 0 to 0.6 at
                // FOCUS.
                if (defocused) {
                    sheetShape = BOKEH;
                    proceduralDetail = false;
                    world *= 2.6f;
                    alpha *= 0.2f + 0.4f * dist / FOCUS;
                }
                if (alpha < 0.02f) {
                    continue;
                }
                // the quad is 1/FILL larger than the sprite's visible disc
                float half = world * 0.5f / FILL;
                float halfAlong = half;
                // streaks: the flake's motion over one tick, across the line of sight
                float nx = px / dist;
                float ny = py / dist;
                float nz = pz / dist;
                // One tick of motion; removing its component along the view ray leaves only the
                // part that moves across the screen.
                float vx = (float) (flakes.x[i] - flakes.prevX[i]);
                float vy = (float) (flakes.y[i] - flakes.prevY[i]);
                float vz = (float) (flakes.z[i] - flakes.prevZ[i]);
                float speedDot = vx * nx + vy * ny + vz * nz;
                vx -= speedDot * nx;
                vy -= speedDot * ny;
                vz -= speedDot * nz;
                float speed = Mth.sqrt(vx * vx + vy * vy + vz * vz);
                // per-flake brightness jitter from a hash of the index
                float brightness = 0.9f + 0.1f * ((i * 0x9E3779B9 >>> 24) / 255f);
                float ratio = speed / Math.max(world, 0.001f);
                float dx;
                float dy;
                float dz;
                float fx;
                float fy;
                float fz;
                // A streak needs more than STREAK_SPEED of screen-plane motion per tick and more
                // than four times its own drawn size. It is laid along that motion and lengthened
                // by 0.75 of it while its width shrinks to 0.7. Its alpha falls by 0.04 per unit
                // of ratio above 4, bottoming out at 0.45 from a ratio of 17.75.
                if (speed > STREAK_SPEED && ratio > 4f && !proceduralDetail
                        && sheetShape != BOKEH && sheetShape != 7 && sheetShape != 10) {
                    sheetShape = STREAK;
                    dx = vx / speed;
                    dy = vy / speed;
                    dz = vz / speed;
                    // second axis: perpendicular to both the view ray and the motion
                    fx = ny * dz - nz * dy;
                    fy = nz * dx - nx * dz;
                    fz = nx * dy - ny * dx;
                    halfAlong = half + speed * 0.75f;
                    half *= 0.7f;
                    alpha *= Math.max(0.45f, 1f - (ratio - 4f) * 0.04f);
                } else if (!proceduralDetail && sheetShape != 6 && sheetShape != 7 && sheetShape != 10) {
                    dx = leftVector.x();
                    dy = leftVector.y();
                    dz = leftVector.z();
                    fx = upVector.x();
                    fy = upVector.y();
                    fz = upVector.z();
                } else {
                    // rotated in the screen plane by the flake's spin
                    float spin = Mth.lerp(pt, flakes.prevSpin[i], flakes.spin[i]);
                    float cos = Mth.cos(spin);
                    float sin = Mth.sin(spin);
                    dx = leftVector.x() * cos + upVector.x() * sin;
                    dy = leftVector.y() * cos + upVector.y() * sin;
                    dz = leftVector.z() * cos + upVector.z() * sin;
                    fx = upVector.x() * cos - leftVector.x() * sin;
                    fy = upVector.y() * cos - leftVector.y() * sin;
                    fz = upVector.z() * cos - leftVector.z() * sin;
                    if (sheetShape == 2 || sheetShape == 3) {
                        // flat crystals tumble: the width follows the phase, and they glint when face-on
                        float roll = Mth.cos(flakes.phase[i] * 0.6f);
                        halfAlong = half * (0.25f + 0.75f * Math.abs(roll));
                        if (roll > 0.97f) {
                            brightness = 1f;
                            alpha = Math.min(1f, alpha * 1.25f);
                        }
                    } else if (proceduralDetail) {
                        halfAlong = half * (0.75f + 0.25f * Math.abs(Mth.cos(flakes.phase[i] * 0.4f)));
                    } else if (kind == 5) {
                        // kind 5: wider, and its height is limited by how far it sits above phase
                        halfAlong = half * 1.3f;
                        // half becomes at most 0.85 times the world height above phase, but never
                        // less than 0.3 and never more than its previous value.
                        half = Math.min(half, Math.max(0.3f, (float) (py + camY - flakes.phase[i]) * 0.85f));
                    }
                }
                float u0 = sheetShape / (float) SPRITES;
                float u1 = (sheetShape + 1) / (float) SPRITES;
                int light = flakes.light[i];
                // Alpha is clamped to 1 before scaling, and the colour is a slightly blue white
                // scaled by brightness.
                int a = (int) (Math.min(1f, alpha) * 255f);
                int red = (int) (240f * brightness);
                int green = (int) (246f * brightness);
                int blue = (int) (255f * brightness);
                dx *= halfAlong;
                dy *= halfAlong;
                dz *= halfAlong;
                fx *= half;
                fy *= half;
                fz *= half;
                // Four vertices per flake in QUADS mode. The -d edge takes u1 and the +d edge
                // takes u0, while the -f edge takes v 1 and the +f edge takes v 0.
                buffer.addVertex(px - dx - fx, py - dy - fy, pz - dz - fz)
                        .setUv(u1, 1f).setColor(red, green, blue, a).setLight(light);
                buffer.addVertex(px - dx + fx, py - dy + fy, pz - dz + fz)
                        .setUv(u1, 0f).setColor(red, green, blue, a).setLight(light);
                buffer.addVertex(px + dx + fx, py + dy + fy, pz + dz + fz)
                        .setUv(u0, 0f).setColor(red, green, blue, a).setLight(light);
                buffer.addVertex(px + dx - fx, py + dy - fy, pz + dz - fz)
                        .setUv(u0, 1f).setColor(red, green, blue, a).setLight(light);
                quads++;
            }
        }
        // The count covers both passes and only flakes that reached the vertex writes.
        this.lastCount = quads;
    }

    /**
     * Hermite ease from 0 at s to 1 at e. For kind 5 with size S, alpha is 0 up to 0.25·S away and
     * reaches its full 0.55 at S.
     */
    private static float smoothstep(float s, float e, float x) {
        float t = Math.clamp((x - s) / (e - s), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    @Override
    public void close() {
        // Releases the native memory behind the shared vertex bytes.
        bytes.close();
    }
}
