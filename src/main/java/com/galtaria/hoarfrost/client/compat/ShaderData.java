/*
 * Publishes per-frame weather as a one-row RGBA float texture, registered under the owning mod's
 * namespace. Callers run begin once per frame, which creates the texture on first use, advances
 * the frame clock and clears the values; wind and set then fill texels, and upload copies them to
 * the GPU. At construction each instance settles which of the rain, snow and clear shares it
 * drives, and wind scales the drift by those shares at the camera. Any GL failure marks the
 * instance broken, and from then on begin always returns false.
 */
package com.galtaria.hoarfrost.client.compat;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Publishes weather values for shader packs in a small float texture.
 *
 * <p>The weather is split into rain, snow and clear shares; the drift of each share is driven by
 * the first mod in its precedence list that publishes shader data.
 */
public final class ShaderData {
    public static final int FORMAT = 1;
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String PETRICHOR = "petrichor";
    private static final String HOARFROST = "hoarfrost";
    private static final String LEAVES = "rustling_leaves";

    /** The release that published each mod's shader data. */
    private static final Map<String, String> FIRST_VERSION = Map.of(PETRICHOR, "1.7.0", HOARFROST, "1.4.0", LEAVES, "2.6.0");

    /** Per share (rain, snow, clear), the mods in order of precedence for driving its drift. */
    private static final String[][] OWNERS = {
            {PETRICHOR, LEAVES, HOARFROST},
            {HOARFROST, PETRICHOR, LEAVES},
            {LEAVES, PETRICHOR, HOARFROST},
    };

    /** The accumulated drift wraps at this distance to stay within float precision. */
    private static final double DRIFT_WRAP = 100_000.0;

    private final String modId;
    private final ResourceLocation id;
    private final float[] values;
    // Which shares this mod drives, settled once at construction.
    private final boolean[] ownsShare = new boolean[3];
    private DataTexture texture;
    private boolean broken;

    /**
     * Nanosecond timestamp of the previous published frame; 0 restarts the clock, so the next
     * frame advances nothing.
     */
    private long lastFrame;
    /** Ticks elapsed since the previous frame, capped at five. */
    private float frameTicks;
    /**
     * The last known wind direction, kept while the wind is too weak to give a new one.
     */
    private float dirX = 1F;
    private float dirZ = 0.35F;
    private double driftX;
    private double driftZ;

    public ShaderData(String modId, int texels) {
        this.modId = modId;
        this.id = ResourceLocation.fromNamespaceAndPath(modId, "shader_data");
        // Four floats per texel, in RGBA order.
        this.values = new float[texels * 4];
        // The first publishing mod in each share's list owns that share.
        for (int share = 0; share < OWNERS.length; share++) {
            for (String owner : OWNERS[share]) {
                if (publishes(owner)) {
                    ownsShare[share] = owner.equals(modId);
                    // The loop stops at the first publisher even when that is another mod, leaving
                    // this instance false for that share; a share whose list has no publisher
                    // stays false for every instance.
                    break;
                }
            }
        }
    }

    private static boolean publishes(String modId) {
        // A mod publishes only if it is loaded and its version is at or above its FIRST_VERSION
        // entry; absent mods give false.
        return ModList.get().getModContainerById(modId)
                .map(mod -> mod.getModInfo().getVersion()
                        .compareTo(new DefaultArtifactVersion(FIRST_VERSION.get(modId))) >= 0)
                .orElse(false);
    }

    /**
     * Prepares this frame's values; false when nothing should be written this frame.
     */
    public boolean begin(boolean packInUse) {
        Minecraft mc = Minecraft.getInstance();
        // broken is checked first, so a failed instance does no GL work; if neither of the two
        // checked mods is loaded, nothing is created.
        if (broken || !(ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus"))) return false;

        try {
            if (texture == null) {
                // Created on the first eligible frame; DataTexture asserts that this runs on the
                // render thread.
                texture = new DataTexture(values.length / 4);
                mc.getTextureManager().register(id, texture);
            }
        } catch (Throwable throwable) {
            // A GL failure stops this publisher instead of escaping the frame event.
            stop(throwable);
            return false;
        }

        long now = System.nanoTime();
        // Without a pack or a level, the frame clock restarts.
        if (!packInUse || mc.level == null) {
            lastFrame = 0L;
            return false;
        }
        this.frameTicks = lastFrame == 0L || mc.isPaused() ? 0F
                : Math.min((now - lastFrame) / 50_000_000F, 5F);
        lastFrame = now;

        // Clear every texel, then write the marker texel.
        Arrays.fill(values, 0F);
        set(0, 0.123F, 0.456F, 0.789F, 1F);
        return true;
    }

    /**
     * Writes the wind direction, speed, covered share and accumulated drift.
     */
    public void wind(float windX, float windZ, float partialTick) {
        float speed = (float) Math.sqrt(windX * windX + windZ * windZ);
        // Below this speed the previous direction is kept, which avoids dividing by a near-zero
        // length.
        if (speed > 1.0e-4F) {
            this.dirX = windX / speed;
            this.dirZ = windZ / speed;
        }

        float covered = coveredShare(partialTick);
        // Advance by elapsed ticks; zero while paused.
        driftX = (driftX + windX * covered * frameTicks) % DRIFT_WRAP;
        driftZ = (driftZ + windZ * covered * frameTicks) % DRIFT_WRAP;

        // Texel one: direction, speed and covered share.
        set(1, dirX, dirZ, speed, covered);
        // Texel two: the wrapped drift.
        set(2, (float) driftX, (float) driftZ, 0F, 0F);
    }

    /**
     * How much of the weather at the camera this mod drives. Rain counts only in dimensions with
     * sky light and no ceiling.
     */
    public float coveredShare(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return 0F;

        // Without sky light, or under a ceiling, rain counts as zero and the clear share becomes
        // 1.
        boolean open = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        float rain = open ? level.getRainLevel(partialTick) : 0F;
        var at = mc.gameRenderer.getMainCamera().getBlockPosition();
        float snowy = level.getBiome(at).value().getPrecipitationAt(at) == Biome.Precipitation.SNOW ? 1F : 0F;
        // The three shares always sum to 1: rain 0.8 in a snowy biome gives 0, 0.8 and 0.2.
        float[] shares = { rain * (1F - snowy), rain * snowy, 1F - rain };

        // Sum the shares this mod owns.
        float sum = 0F;
        for (int share = 0; share < shares.length; share++) {
            // In that example an owner of snow alone gets 0.8, and an owner of snow and clear gets
            // 1.
            if (ownsShare[share]) sum += shares[share];
        }
        return sum;
    }

    /**
     * texel must be below the count given to the constructor, or the array index fails.
     */
    public void set(int texel, float r, float g, float b, float a) {
        values[texel * 4] = r;
        values[texel * 4 + 1] = g;
        values[texel * 4 + 2] = b;
        values[texel * 4 + 3] = a;
    }

    /** Faults stop this publisher instead of propagating from the frame callback. */
    public void upload() {
        try {
            // Call only after begin has returned true this frame, since begin creates the texture.
            texture.upload(values);
        } catch (Throwable throwable) {
            stop(throwable);
        }
    }

    private void stop(Throwable throwable) {
        broken = true;
        LOGGER.error("Weather data for shader packs ({}) stopped", modId, throwable);
    }

    /** A width-by-one RGBA float texture. */
    private static final class DataTexture extends AbstractTexture {
        private final int width;
        private final FloatBuffer buffer;
        private boolean freed;

        DataTexture(int width) {
            RenderSystem.assertOnRenderThread();
            this.width = width;
            // Off-heap staging buffer sized for the whole row and freed in close.
            this.buffer = MemoryUtil.memAllocFloat(width * 4);

            bind();
            // Exact texel reads: no filtering, clamped edges.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

            int[] saved = cleanUnpackState();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, 1, 0,
                    GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
            restoreUnpackState(saved);
        }

        void upload(float[] values) {
            // After close the buffer has been freed, so nothing is written to it.
            if (freed) return;

            buffer.clear();
            // clear then flip leaves position 0 and the limit at width × 4, the range
            // glTexSubImage2D reads.
            buffer.put(values, 0, width * 4).flip();

            bind();
            int[] saved = cleanUnpackState();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, 1,
                    GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
            restoreUnpackState(saved);
        }

        // Unpack state reset to defaults around each upload.
        private static final int[] UNPACK_PARAMETERS = {
                GL11.GL_UNPACK_ROW_LENGTH,
                GL11.GL_UNPACK_SKIP_ROWS,
                GL11.GL_UNPACK_SKIP_PIXELS,
                GL11.GL_UNPACK_ALIGNMENT,
        };
        private static final int[] UNPACK_DEFAULTS = { 0, 0, 0, 4 };

        private static int[] cleanUnpackState() {
            // One extra slot after the four parameters holds the unpack-buffer binding.
            int[] saved = new int[UNPACK_PARAMETERS.length + 1];
            for (int i = 0; i < UNPACK_PARAMETERS.length; i++) {
                saved[i] = GL11.glGetInteger(UNPACK_PARAMETERS[i]);
                // The defaults mean tight rows, no skipped rows or pixels, and 4-byte alignment,
                // which suits rows of 4-byte floats.
                GlStateManager._pixelStore(UNPACK_PARAMETERS[i], UNPACK_DEFAULTS[i]);
            }
            // A bound pixel unpack buffer would turn the data pointer into an offset into it;
            // unbind it for the upload and restore it afterwards.
            saved[UNPACK_PARAMETERS.length] = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            if (saved[UNPACK_PARAMETERS.length] != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            return saved;
        }

        private static void restoreUnpackState(int[] saved) {
            for (int i = 0; i < UNPACK_PARAMETERS.length; i++) {
                GlStateManager._pixelStore(UNPACK_PARAMETERS[i], saved[i]);
            }
            if (saved[UNPACK_PARAMETERS.length] != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, saved[UNPACK_PARAMETERS.length]);
            }
        }

        /**
         * There is nothing to load from resources; the contents come only from upload.
         */
        public void load(ResourceManager resourceManager) {}

        @Override
        public void close() {
            super.close();
            // The freed flag stops a second close from freeing the buffer twice.
            if (freed) return;
            freed = true;
            MemoryUtil.memFree(buffer);
        }
    }
}
