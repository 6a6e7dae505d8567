/*
 * Draws the simulated snow cover as one vertex buffer per chunk near the camera and hands every
 * chunk without a built mesh to a far renderer. Each frame, render() refreshes the atlas UVs and
 * tint. collect() then picks each chunk's detail band and marks stale meshes, and rebuild()
 * rebuilds the nearest stale ones within a time budget. A build reads each column's 3x3
 * neighbourhood into scratch arrays and shapes a B-spline grid pressed in by gathered dents. It
 * then emits top quads, rims over drops and domed caps on partial blocks. Vertices are stored
 * relative to each mesh's origin and placed through the shader's chunk offset.
 */
package com.galtaria.hoarfrost.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galtaria.hoarfrost.Hoarfrost;
import com.galtaria.hoarfrost.client.FarSnow;
import com.galtaria.hoarfrost.client.compat.ShaderPacks;
import com.galtaria.hoarfrost.sim.CoverChunk;
import com.galtaria.hoarfrost.sim.Footing;
import com.galtaria.hoarfrost.sim.SnowCover;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Builds and draws one mesh per chunk of the snow cover near the camera; the rest of the cover
 * is left to {@link FarSnowRenderer}.
 */
public final class CoverRenderer implements AutoCloseable {
    /**
     * Shared render state for mesh and far draws: block vertex format in quads, the mipped cutout
     * shader over the mipped block atlas, and the lightmap on. Culling is off, so top, rim and cap
     * quads show from either side.
     */
    private static final RenderType COVER = RenderType.create("hoarfrost_snow_cover", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 1 << 16, false, false,
            RenderType.CompositeState.builder().setLightmapState(RenderStateShard.LIGHTMAP)
                    .setShaderState(RenderStateShard.RENDERTYPE_CUTOUT_MIPPED_SHADER)
                    .setTextureState(RenderStateShard.BLOCK_SHEET_MIPPED)
                    .setCullState(RenderStateShard.NO_CULL).createCompositeState(false));

    /** The cover's sprite in the block atlas. */
    private static final ResourceLocation TEXTURE = Hoarfrost.id("block/snow_cover");

    /** The texture tiles once every this many blocks. */
    private static final int TEXTURE_BLOCKS = 4;

    /** Lifts every surface off its base so cover cannot z-fight the ground beneath it. */
    private static final float LIFT = 0.012f;

    /** Columns thinner than this, with no deeper neighbour, are not rendered. */
    private static final float MIN_DEPTH = 0.0015f;

    /** Depth over which a surface fades in, so accumulation does not pop. */
    private static final float FULL_COVER = 0.05f;

    /** Neighbouring surfaces within this height step always join into one sheet. */
    private static final float SMALL_STEP = 0.30f;

    /** Overlap the two sheets need for a larger step (up to 1.05) to still join. */
    private static final float BURIED = 0.08f;

    /** Time budget per frame for mesh rebuilds, in nanoseconds. */
    private static final long REBUILD_BUDGET_NANOS = 2_500_000L;

    /** Distance bands for mesh detail, in blocks. */
    private static final double NEAR = 40.0;
    /**
     * With NEAR 40, MIDDLE 80 and 6 blocks of hysteresis, the band switches happen at 34/46 and
     * 74/86 blocks. Between each pair a mesh keeps its previous detail or is nudged to 2.
     */
    private static final double MIDDLE = 80.0;
    /** Hysteresis so wobbling right on a band edge does not rebuild every frame. */
    private static final double HYSTERESIS = 6.0;

    /**
     * Direction of the fixed light the cover is shaded with; FLAT_LIGHT is what a flat surface
     * receives, so flat cover shades at full brightness.
     */
    private static final float LIGHT_X = -0.32f, LIGHT_Y = 0.90f, LIGHT_Z = -0.28f;
    /**
     * For a flat normal (0,1,0), the dot with the unnormalised light vector is LIGHT_Y. Dividing
     * by this ratio, about 0.904 with these numbers, rescales the lighting term in topVertex.
     */
    private static final float FLAT_LIGHT = LIGHT_Y
            / (float) Math.sqrt(LIGHT_X * LIGHT_X + LIGHT_Y * LIGHT_Y + LIGHT_Z * LIGHT_Z);
    /**
     * Fixed shade for rim and cap side quads, passed through tint() in place of the normal-based
     * term the top faces use.
     */
    private static final float SIDE_SHADE = 0.82f;

    /** The vanilla snow sprite whose average colour the tint aims for. */
    private static final ResourceLocation VANILLA_SNOW = ResourceLocation.withDefaultNamespace("block/snow");

    /** Grid resolution of columns in the near band. */
    private static final int NEAR_DETAIL = 4;
    /** Grid resolution of near columns that carry dents. */
    private static final int PRINT_DETAIL = 8;
    /** Vertex count of the largest grid. */
    private static final int GRID = (PRINT_DETAIL + 1) * (PRINT_DETAIL + 1);
    /** Sample offset for the finite-difference normals over the dent field. */
    private static final float SLOPE_STEP = 0.02f;

    /** The simulated snow cover. */
    private final SnowCover cover;
    /** Draws the cover where no mesh has been built. */
    private final FarSnowRenderer far;

    /**
     * Per-chunk render state: the uploaded buffer plus the revision, detail, neighbour mask and
     * light hash it was built from, which collect() compares each frame to decide on a rebuild.
     * builtRevision at Integer.MIN_VALUE means never built, or closed since.
     */
    private static final class Mesh {
        final CoverChunk chunk;
        /**
         * The chunk's minimum block corner in world X and Z. originY is only known once a build
         * finds the lowest snowy base.
         */
        final double originX, originZ;
        double originY;
        AABB bounds;
        VertexBuffer buffer;
        boolean empty = true;
        int builtRevision = Integer.MIN_VALUE;
        int builtDetail;
        int builtNeighbours;
        /**
         * Detail chosen by collect(). Starting at 1 means a new mesh that lands between two bands
         * settles at 2 instead of jumping straight to 4.
         */
        int detail = 1;
        double distanceSq;
        int quads;
        /** Hash of the draw light the mesh was last built with, so light changes rebuild it. */
        int builtLight;
        /** Set by {@link #sectionChanged}; checked against the built light in collect(). */
        boolean relit;
        /** The draw light changed since the mesh was built. */
        boolean lightStale;

        Mesh(CoverChunk chunk) {
            this.chunk = chunk;
            this.originX = chunk.x * 16;
            this.originZ = chunk.z * 16;
        }

        /**
         * Frees the GPU buffer and resets builtRevision, so owns() reports false and the next
         * collect() sees a revision mismatch.
         */
        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            builtRevision = Integer.MIN_VALUE;
        }
    }

    /**
     * Keyed by ChunkPos.asLong of the chunk coordinates, the same key drawLight and sectionChanged
     * use.
     */
    private final Long2ObjectOpenHashMap<Mesh> meshes = new Long2ObjectOpenHashMap<>();
    /** Per-chunk draw light, cached for one frame. */
    private final Long2ObjectOpenHashMap<int[]> drawLight = new Long2ObjectOpenHashMap<>();
    /**
     * Meshes marked stale by the latest collect(). rebuild() consumes them nearest first, and any
     * it skips are found stale again next frame.
     */
    private final List<Mesh> dirty = new ArrayList<>();
    /**
     * Backs every BufferBuilder made in build(). Each build uploads its MeshData before the next
     * build reuses the bytes.
     */
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 18);

    /**
     * Atlas bounds of the cover sprite, refreshed at the start of every frame before any build
     * reads them.
     */
    private float u0, v0, u1, v1;
    /**
     * Last shader-pack state seen; render() toggles it and drops every mesh when the live state
     * differs.
     */
    private boolean shaderPack;

    /**
     * Colour multiply that brings our sprite's average colour towards vanilla snow's. The ratios
     * are recomputed whenever the vanilla sprite changes, reloads included.
     */
    private float tintR = 1, tintG = 1, tintB = 1;
    /**
     * Compared by identity, so the new sprite object from an atlas reload triggers a fresh tint.
     */
    private TextureAtlasSprite tintedFrom;

    /** Quads drawn last frame. */
    private int lastQuads;

    public CoverRenderer(SnowCover cover, FarSnow far) {
        this.cover = cover;
        this.far = new FarSnowRenderer(far);
    }

    public int lastQuads() {
        return lastQuads;
    }

    /** A render section changed, so the light of its chunk's mesh may have changed too. */
    public void sectionChanged(int sectionX, int sectionZ) {
        // The section coordinates serve directly as the chunk key, so only chunks that already
        // have a mesh are flagged. collect() later decides whether their light really changed.
        var mesh = meshes.get(ChunkPos.asLong(sectionX, sectionZ));
        if (mesh != null) {
            mesh.relit = true;
        }
    }

    public int meshCount() {
        return meshes.size();
    }

    /**
     * The order matters. updateSprite and the shader-pack check may close every mesh, and collect
     * must fill the dirty list before rebuild. The far renderer is updated after rebuilds so
     * owns() reflects this frame's builds. Drawing then sets the render state once and issues one
     * draw per visible mesh.
     */
    public void render(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection, double radius) {
        updateSprite();
        Vec3 cam = camera.getPosition();

        if (ShaderPacks.inUse() != shaderPack) {
            shaderPack = !shaderPack;
            // Shader pack state changed: drop every mesh so it is rebuilt.
            closeAll();
        }

        collect(cam, radius);
        rebuild();
        far.update(this, cam, this::owns);

        COVER.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        // With no shader, nothing is drawn and lastQuads keeps the previous frame's count.
        if (shader == null) {
            COVER.clearRenderState();
            return;
        }

        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, modelView, projection, Minecraft.getInstance().getWindow());
        shader.apply();
        // CHUNK_OFFSET can be absent from the active shader, in which case meshes are drawn with
        // no per-mesh translation.
        Uniform offset = shader.CHUNK_OFFSET;

        int drawn = 0;
        for (Mesh mesh : meshes.values()) {
            // Meshes never uploaded, with no geometry or bounds, or outside the frustum are
            // skipped.
            if (mesh.buffer == null || mesh.empty || mesh.bounds == null || !frustum.isVisible(mesh.bounds)) {
                continue;
            }
            if (offset != null) {
                // The camera-to-origin offset is computed in doubles before narrowing, so vertex
                // coordinates stay small floats. A mesh at x 16000 seen from x 16010.5 gets an
                // offset of -10.5.
                offset.set((float) (mesh.originX - cam.x), (float) (mesh.originY - cam.y), (float) (mesh.originZ - cam.z));
                offset.upload();
            }
            mesh.buffer.bind();
            mesh.buffer.draw();
            drawn += mesh.quads;
        }
        drawn += far.draw(cam, frustum, offset);

        lastQuads = drawn;
        // Reset so later draws with the same shader start without this mesh's offset.
        if (offset != null) {
            offset.set(0f, 0f, 0f);
        }
        VertexBuffer.unbind();
        shader.clear();
        COVER.clearRenderState();
    }

    private void updateSprite() {
        // Looked up every frame so UVs follow atlas rebuilds.
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite sprite = atlas.getSprite(TEXTURE);
        u0 = sprite.getU0();
        v0 = sprite.getV0();
        u1 = sprite.getU1();
        v1 = sprite.getV1();

        TextureAtlasSprite vanilla = atlas.getSprite(VANILLA_SNOW);
        if (vanilla != tintedFrom) {
            tintedFrom = vanilla;
            float[] ours = average(sprite);
            float[] theirs = average(vanilla);
            // Each channel ratio is capped at 1, so the tint only ever darkens. Ours averaging
            // 0.95 red against vanilla's 0.90 gives tintR of about 0.947.
            tintR = Math.min(1f, theirs[0] / ours[0]);
            tintG = Math.min(1f, theirs[1] / ours[1]);
            tintB = Math.min(1f, theirs[2] / ours[2]);
            // Built meshes carry the old tint; drop them so they are rebuilt.
            closeAll();
        }
    }

    /** Mean colour of a sprite's opaque pixels. */
    private static float[] average(TextureAtlasSprite sprite) {
        // NativeImage's getPixelRGBA packs alpha in the top byte and red in the lowest, hence red
        // from bits 0-7 and blue from bits 16-23. Pixels with alpha below 128 are skipped, and a
        // sprite with none of them averages to white.
        NativeImage image = sprite.contents().getOriginalImage();
        double r = 0, g = 0, b = 0;
        int n = 0;
        int width = sprite.contents().width(), height = sprite.contents().height();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = image.getPixelRGBA(x, y);
                if ((abgr >>> 24) >= 128) {
                    r += abgr & 0xFF;
                    g += (abgr >> 8) & 0xFF;
                    b += (abgr >> 16) & 0xFF;
                    n++;
                }
            }
        }
        if (n == 0) {
            return new float[] {1, 1, 1};
        }
        return new float[] {(float) (r / n / 255), (float) (g / n / 255), (float) (b / n / 255)};
    }

    /** Decides detail and dirtiness, cheaply, for every surveyed chunk. */
    private void collect(Vec3 cam, double radius) {
        dirty.clear();
        drawLight.clear();

        // Chunks more than 24 blocks beyond the radius get no mesh. With radius 64 the cut-off is
        // 88 blocks, compared squared as 7744.
        double keepSq = (radius + 24) * (radius + 24);
        Iterator<Mesh> it = meshes.values().iterator();
        while (it.hasNext()) {
            Mesh mesh = it.next();
            // Drop meshes whose chunk the cover no longer holds.
            if (cover.chunk(mesh.chunk.x, mesh.chunk.z) != mesh.chunk) {
                mesh.close();
                it.remove();
            }
        }

        for (CoverChunk chunk : cover.chunks()) {
            // Distance is horizontal, from the chunk centre, ignoring height.
            double centreX = chunk.x * 16 + 8 - cam.x, centreZ = chunk.z * 16 + 8 - cam.z;
            double distanceSq = centreX * centreX + centreZ * centreZ;
            long key = ChunkPos.asLong(chunk.x, chunk.z);
            Mesh mesh = meshes.get(key);

            if (distanceSq > keepSq) {
                if (mesh != null) {
                    mesh.close();
                    meshes.remove(key);
                }
                continue;
            }
            if (!chunk.surveyed()) {
                continue; // not surveyed yet
            }
            if (mesh == null) {
                mesh = new Mesh(chunk);
                meshes.put(key, mesh);
            }
            mesh.distanceSq = distanceSq;

            // Detail bands, with hysteresis around each band edge.
            double distance = Math.sqrt(distanceSq);
            int detail = mesh.detail;
            // Traces: at 60 blocks any previous detail becomes 2. At 40, a detail-4 mesh stays 4
            // while a detail-1 mesh moves to 2. At 80, detail 4 drops to 2 while 1 and 2 stay.
            if (distance < NEAR - HYSTERESIS) {
                detail = 4;
            } else if (distance > NEAR + HYSTERESIS && distance < MIDDLE - HYSTERESIS) {
                detail = 2;
            } else if (distance > MIDDLE + HYSTERESIS) {
                detail = 1;
            } else if (detail == 1 && distance < MIDDLE - HYSTERESIS || detail == 4 && distance > NEAR + HYSTERESIS) {
                detail = 2;
            }
            mesh.detail = detail;

            // Settle a light change before the staleness test below reads it.
            if (mesh.relit) {
                mesh.relit = false;
                // A built mesh is stale only if its sampled light actually changed.
                mesh.lightStale |= mesh.builtRevision != Integer.MIN_VALUE
                        && Arrays.hashCode(drawLight(chunk)) != mesh.builtLight;
            }

            // Border columns sample neighbouring chunks, so a neighbour becoming available or
            // vanishing changes the mask and forces a rebuild.
            int neighbours = neighbourState(chunk);
            if (mesh.builtRevision != chunk.revision() || mesh.builtDetail != detail
                    || mesh.builtNeighbours != neighbours || mesh.lightStale) {
                dirty.add(mesh);
            }
        }
    }

    /** Packed draw light for every column of both surfaces of a chunk, cached per frame. */
    private int[] drawLight(CoverChunk chunk) {
        // Each of the 512 entries is surface * 256 + column, with the column's x in its low four
        // bits and z in the next four. Block light comes from the world at the block holding the
        // base, otherwise from bits 4-7 of the stored light. Sky light always comes from bits
        // 20-23. The packed result holds block level * 16, capped at 240, in the low half and sky
        // level * 16 in the high half, so 15 and 12 give 240 | 192 << 16. Columns without a
        // surface stay 0.
        long key = ChunkPos.asLong(chunk.x, chunk.z);
        int[] lights = drawLight.get(key);
        if (lights != null) {
            return lights;
        }
        lights = new int[CoverChunk.ENTRIES];
        ClientLevel world = Minecraft.getInstance().level;
        for (int e = 0; e < lights.length; e++) {
            int surface = e / CoverChunk.COLUMNS, column = e % CoverChunk.COLUMNS;
            if (!chunk.has(surface, column)) {
                continue;
            }
            int light = chunk.light(surface, column);
            // Stored block level in lightmap units: level 9 becomes 144.
            int block = ((light >> 4) & 0xF) * 16;
            // Without a world the stored block light stands in.
            if (world != null) {
                // SLOPE_STEP nudges the base upward, so bases of 64.0 and 63.99 both sample block
                // 64.
                probe.set(chunk.x * 16 + (column & 15), (int) Math.floor(chunk.base(surface, column) + SLOPE_STEP),
                        chunk.z * 16 + (column >> 4));
                // Only the low 16 bits, the block part, are kept; sky still comes from the stored
                // value.
                block = LevelRenderer.getLightColor(world, probe) & 0xFFFF;
            }
            lights[e] = Math.min(block, 240) | (((light >> 20) & 0xF) * 16) << 16;
        }
        drawLight.put(key, lights);
        return lights;
    }

    /** The draw light of one column of a chunk. */
    private int drawLight(CoverChunk chunk, int surface, int column) {
        return drawLight(chunk)[surface * CoverChunk.COLUMNS + column];
    }

    private int neighbourState(CoverChunk chunk) {
        // Builds a 9-bit mask, bit (dz + 1) * 3 + (dx + 1), of which chunks in the 3x3 around this
        // one exist and are surveyed. With only this chunk and its east neighbour surveyed, bits 4
        // and 5 give 48.
        int state = 0;
        int bit = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                var neighbour = cover.chunk(chunk.x + dx, chunk.z + dz);
                if (neighbour != null && neighbour.surveyed()) {
                    state |= 1 << bit;
                }
                bit++;
            }
        }
        return state;
    }

    private void rebuild() {
        if (dirty.isEmpty()) {
            return;
        }
        // Nearest chunks first, within the frame's budget.
        dirty.sort((a, b) -> Double.compare(a.distanceSq, b.distanceSq));
        // The deadline is checked after each build, so at least one mesh is rebuilt per frame even
        // if it alone takes longer than 2.5 ms.
        long deadline = System.nanoTime() + REBUILD_BUDGET_NANOS;
        for (Mesh mesh : dirty) {
            build(mesh);
            if (System.nanoTime() > deadline) {
                break;
            }
        }
        // Leaves no vertex buffer bound after the uploads.
        VertexBuffer.unbind();
    }

    private void closeAll() {
        // Closes and forgets every mesh and has the far renderer drop its state. collect()
        // recreates the meshes as unbuilt entries on the next frame.
        for (Mesh mesh : meshes.values()) {
            mesh.close();
        }
        meshes.clear();
        far.invalidate();
    }

    /** Whether a mesh has been built for this chunk. */
    private boolean owns(int chunkX, int chunkZ) {
        Mesh mesh = meshes.get(ChunkPos.asLong(chunkX, chunkZ));
        // A mesh that was built but came out empty still counts, since its revision was recorded.
        return mesh != null && mesh.builtRevision != Integer.MIN_VALUE;
    }

    /** Atlas U for a block position plus a fraction, tiling every TEXTURE_BLOCKS blocks. */
    float u(int blockX, float fraction) {
        // floorMod keeps negative blocks inside the tile. blockX -1 gives 3, so u lands three
        // quarters across the sprite plus the fraction's quarter-width share.
        return u0 + (u1 - u0) / TEXTURE_BLOCKS * (Math.floorMod(blockX, TEXTURE_BLOCKS) + fraction);
    }

    float v(int blockZ, float fraction) {
        return v0 + (v1 - v0) / TEXTURE_BLOCKS * (Math.floorMod(blockZ, TEXTURE_BLOCKS) + fraction);
    }

    private void build(Mesh mesh) {
        // Build inputs are recorded first, so collect() sees the mesh as up to date even when it
        // turns out empty. The build then finds the lowest base and gathers dents. It writes every
        // column's surfaces into a fresh BufferBuilder and uploads the result into the mesh's
        // reusable buffer.
        CoverChunk chunk = mesh.chunk;
        mesh.builtRevision = chunk.revision();
        mesh.builtDetail = mesh.detail;
        mesh.builtNeighbours = neighbourState(chunk);
        mesh.builtLight = Arrays.hashCode(drawLight(chunk));
        mesh.lightStale = false;

        float lowest = Float.MAX_VALUE;
        // Scans both surfaces of all 256 columns. NaN bases and zero-depth columns are ignored,
        // and when nothing remains the mesh is marked empty without an upload.
        for (int e = 0; e < CoverChunk.ENTRIES; e++) {
            float b = chunk.base(e / CoverChunk.COLUMNS, e % CoverChunk.COLUMNS);
            if (!Float.isNaN(b) && chunk.depth(e / CoverChunk.COLUMNS, e % CoverChunk.COLUMNS) > 0) {
                lowest = Math.min(lowest, b);
            }
        }
        if (lowest == Float.MAX_VALUE) {
            mesh.empty = true;
            mesh.quads = 0;
            return;
        }

        // Vertices are relative to the lowest snowy base, rounded down to a whole block.
        mesh.originY = Math.floor(lowest);

        // Dents are gathered only for the near band, so other bands get no printed columns.
        gatherDents(chunk, mesh.detail == NEAR_DETAIL);

        BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        // Instance scratch that topVertex, rim and capSide add to for this build.
        quads = 0;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int column = CoverChunk.index(lx, lz);
                for (int surface = 0; surface < CoverChunk.SURFACES; surface++) {
                    if (!chunk.has(surface, column)) {
                        continue;
                    }
                    // Flag 2 marks a cap on a partial block.
                    if ((chunk.flags(surface, column) & CoverChunk.CAP) != 0) {
                        if (chunk.depth(surface, column) > 0.008f) {
                            cap(builder, chunk, surface, column, lx, lz, mesh.originY);
                        }
                        continue;
                    }
                    column(builder, chunk, surface, column, lx, lz, mesh.detail, mesh.originY);
                }
            }
        }

        MeshData data = builder.build();
        // No vertex was written, so the mesh stays empty and keeps its previous bounds.
        if (data == null) {
            mesh.empty = true;
            mesh.quads = 0;
            return;
        }
        if (mesh.buffer == null) {
            mesh.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        mesh.buffer.bind();
        mesh.buffer.upload(data);

        mesh.empty = false;
        mesh.quads = quads;
        double gap = 0.1; // small margin around the mesh bounds
        // Bounds cover the whole chunk in X and Z and the built Y range padded by 0.1; render()
        // culls with them.
        mesh.bounds = new AABB(mesh.originX, mesh.originY + minY - gap, mesh.originZ,
                mesh.originX + 16, mesh.originY + maxY + gap, mesh.originZ + 16);
    }

    // ---- Dents ------------------------------------------------------------------------------

    private static final int MAX_DENTS = 864;

    /**
     * Nine neighbourhood samples in slot (oz + 1) * 3 + (ox + 1): 4 is the column itself, 3 west,
     * 5 east, 1 north and 7 south. neighbourhood() fills them and column() reads them.
     */
    private final float[] nHeight = new float[9];
    private final float[] nDepth = new float[9];
    private final float[] nBlock = new float[9];
    private final float[] nSky = new float[9];
    private final boolean[] nDrop = new boolean[9];
    /** Dents that can reach the chunk being built, gathered once per rebuild. */
    private final float[] dentX = new float[MAX_DENTS], dentZ = new float[MAX_DENTS];
    private final float[] dentR = new float[MAX_DENTS], dentD = new float[MAX_DENTS];
    private final float[] dentBase = new float[MAX_DENTS];
    private final float[] dentDirX = new float[MAX_DENTS], dentDirZ = new float[MAX_DENTS];
    private final float[] dentStretch = new float[MAX_DENTS];
    /** How far each dent reaches from its centre. */
    private final float[] dentReach = new float[MAX_DENTS];
    private final Footing[] dentFooting = new Footing[MAX_DENTS];
    /**
     * Valid entries in the dent arrays. gatherDents resets it, so the arrays describe only the
     * chunk being built.
     */
    private int dentCount;

    // ---- Per-column geometry ----------------------------------------------------------------
    // Each column is a grid shaped by a quadratic B-spline over its 3x3 neighbourhood. A
    // neighbour that joins this surface is part of the same sheet; one that does not, with no
    // wall beside, lowers the edge and gets a rim.

    private final float[] wu = new float[3], wv = new float[3];
    /**
     * Spline weights and derivatives along u (x) and v (z), refilled at every grid point.
     */
    private final float[] du = new float[3], dv = new float[3];

    /** Reused for world lookups. */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    /** Quadratic B-spline over three unit-spaced positions, and its derivative, at {@code t} in [0,1]. */
    private static void spline(float t, float[] w, float[] dw) {
        // The weights sum to one for any t. At t 0 they are 0.5, 0.5, 0, so a column's edge sits
        // midway between it and its neighbour, and adjacent columns meet at the same height. At t
        // 0.5 they are 0.125, 0.75, 0.125. The derivative weights sum to zero and give slope per
        // block.
        w[0] = (1 - t) * (1 - t) * 0.5f;
        w[1] = (-2 * t * t + 2 * t + 1) * 0.5f;
        w[2] = t * t * 0.5f;
        dw[0] = t - 1;
        dw[1] = 1 - 2 * t;
        dw[2] = t;
    }

    /** Gathers every dent whose reach can touch this chunk, in absolute coordinates. */
    private void gatherDents(CoverChunk chunk, boolean near) {
        dentCount = 0;
        // Dents only shape the near band.
        if (!near) {
            return;
        }
        // A dent's reach can cross chunk borders, so all 3x3 chunks around this one are searched.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                var source = cover.chunk(chunk.x + dx, chunk.z + dz);
                if (source == null) {
                    continue;
                }
                for (int i = 0; i < source.dentCount(); i++) {
                    float x = source.dentX(i), z = source.dentZ(i), r = source.dentRadius(i);
                    Footing footing = source.dentFooting(i);
                    float reach = r * footing.reach(source.dentStretch(i));
                    // Keeps dents whose square reach overlaps the chunk widened by one block on
                    // each side. That margin covers the neighbouring columns printed() tests while
                    // stitching.
                    if (x + reach < chunk.x * 16 - 1 || x - reach > chunk.x * 16 + 17
                            || z + reach < chunk.z * 16 - 1 || z - reach > chunk.z * 16 + 17) {
                        continue;
                    }
                    int column = CoverChunk.index((int) Math.floor(x), (int) Math.floor(z));
                    dentX[dentCount] = x;
                    dentZ[dentCount] = z;
                    dentR[dentCount] = r;
                    dentD[dentCount] = source.dentDepth(i);
                    // The dent's base is read at the column under its centre, so column() and
                    // printed() can ignore dents on a different level.
                    dentBase[dentCount] = source.base(source.dentSurface(i), column);
                    dentDirX[dentCount] = source.dentDirX(i);
                    dentDirZ[dentCount] = source.dentDirZ(i);
                    dentStretch[dentCount] = source.dentStretch(i);
                    dentReach[dentCount] = reach;
                    dentFooting[dentCount] = footing;
                    dentCount++;
                }
            }
        }
    }

    /** Reads one column's own neighbourhood into the nine sample slots. */
    private void neighbourhood(CoverChunk chunk, int surface, int lx, int lz) {
        // Light for the centre and every unjoined neighbour is the centre's own, so only joined
        // neighbours blend light across the grid.
        int column = CoverChunk.index(lx, lz);
        float b = chunk.base(surface, column);
        float d = chunk.depth(surface, column);
        int light = drawLight(chunk, surface, column);
        float block = (light & 0xFFFF) / 16f;
        float sky = (light >>> 16) / 16f;

        int worldX = chunk.x * 16 + lx, worldZ = chunk.z * 16 + lz;

        for (int oz = -1; oz <= 1; oz++) {
            for (int ox = -1; ox <= 1; ox++) {
                int n = (oz + 1) * 3 + ox + 1;
                nDrop[n] = false;
                nBlock[n] = block;
                nSky[n] = sky;
                if (ox == 0 && oz == 0) {
                    nHeight[n] = b + d;
                    nDepth[n] = d;
                    continue;
                }

                int x = worldX + ox, z = worldZ + oz;
                // Only the border reaches into neighbouring chunks.
                CoverChunk other = x >> 4 == chunk.x && z >> 4 == chunk.z
                        ? chunk : cover.chunkAt(x, z);
                // A missing or unsurveyed neighbour repeats the centre sample, leaving that edge
                // level instead of dropping it.
                if (other == null || !other.surveyed()) {
                    nHeight[n] = b + d;
                    nDepth[n] = d;
                    continue;
                }
                int otherColumn = CoverChunk.index(x, z);

                // The nearest non-cap surface that joins this one: within a small step, or a
                // step up to 1.05 where both sheets overlap by at least BURIED.
                int best = -1;
                float bestDistance = Float.MAX_VALUE;
                for (int s = 0; s < CoverChunk.SURFACES; s++) {
                    if (!other.has(s, otherColumn) || (other.flags(s, otherColumn) & CoverChunk.CAP) != 0) {
                        continue;
                    }
                    float nb = other.base(s, otherColumn);
                    float distance = Math.abs(nb - b);
                    // Base 64.0 with depth 1.2 beside base 64.9 with depth 0.4 steps 0.9, beyond
                    // SMALL_STEP. They still join, since the lower top 65.2 clears the higher base
                    // plus BURIED, 64.98. Depth 0.3 at 64.0 beside base 65.0 fails, as 64.3 is
                    // below 65.08.
                    boolean joined = distance <= SMALL_STEP
                            || (distance <= 1.05f
                                && Math.min(b + d, nb + other.depth(s, otherColumn)) >= Math.max(b, nb) + BURIED);
                    // On equal distances the earlier surface, surface 0, is kept.
                    if (joined && distance < bestDistance) {
                        bestDistance = distance;
                        best = s;
                    }
                }
                if (best >= 0) {
                    float nd = other.depth(best, otherColumn);
                    nHeight[n] = other.base(best, otherColumn) + nd;
                    nDepth[n] = nd;
                    int otherLight = drawLight(other, best, otherColumn);
                    nBlock[n] = (otherLight & 0xFFFF) / 16f;
                    nSky[n] = (otherLight >>> 16) / 16f;
                } else if (wallBeside(x, b, z)) {
                    // A wall beside: keep full height, no rim.
                    nHeight[n] = b + d;
                    nDepth[n] = d;
                } else {
                    // An open drop: lower the edge and mark it for a rim.
                    nHeight[n] = b + d * 0.3f;
                    // With depth 0.4, the drop sample sits 0.12 above the base, pulling the shared
                    // edge down towards the rim.
                    nDepth[n] = d * 0.3f;
                    nDrop[n] = true;
                }
            }
        }
    }

    /** Whether the block beside, just above this level, has a collision shape. */
    private boolean wallBeside(int x, float level, int z) {
        // With no level loaded, every side counts as a wall, so no rims are made. The probe sits a
        // quarter block above the level, so with a base at 64.0 it tests block 64 rather than the
        // ground block below.
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) {
            return true;
        }
        probe.set(x, (int) Math.floor(level + 0.25f), z);
        return !world.getBlockState(probe).getCollisionShape(world, probe).isEmpty();
    }

    /**
     * Running Y range and quad count of the mesh being built, used for its bounds and the
     * drawn-quad total.
     */
    private float minY, maxY;
    private int quads;

    /**
     * Per-vertex scratch for one grid of up to 9 by 9 points, indexed row * size + column.
     * column() and cap() fill it; topVertex, rim and stitchEdge read it.
     */
    private final float[] gridY = new float[GRID];
    private final float[] gridAlpha = new float[GRID];
    private final float[] gridNx = new float[GRID];
    private final float[] gridNy = new float[GRID];
    private final float[] gridNz = new float[GRID];
    private final int[] gridLight = new int[GRID];
    private final float[] gridShade = new float[GRID];

    /** Builds one column's subdivided top, pressed in by dents, and rims over its drops. */
    private void column(BufferBuilder builder, CoverChunk chunk, int surface, int column, int lx, int lz, int detail,
            double originY) {
        // Samples the neighbourhood and evaluates the spline at every grid point for height,
        // depth, slope and light. Printed columns are pressed in by dents. Points then get alpha,
        // normals and shade, and the coarser neighbours' edges are stitched. Finally top quads and
        // rims are emitted.
        neighbourhood(chunk, surface, lx, lz);
        float b = chunk.base(surface, column);
        float d = chunk.depth(surface, column);
        float most = d;
        for (int n = 0; n < 9; n++) {
            if (!nDrop[n]) {
                most = Math.max(most, nDepth[n]);
            }
        }
        // A column thinner than MIN_DEPTH is still drawn when a non-drop neighbour holds at least
        // 0.006, so a neighbouring sheet fades across it.
        if (d < MIN_DEPTH && most < 0.006f) {
            return;
        }

        int worldX = chunk.x * 16 + lx, worldZ = chunk.z * 16 + lz;
        float packed = chunk.packed(surface, column);
        // Near columns touched by a dent get the finer grid.
        boolean printed = detail == NEAR_DETAIL && printed(worldX, worldZ, b);
        if (printed) {
            detail = PRINT_DETAIL;
        }
        int size = detail + 1;

        for (int j = 0; j <= detail; j++) {
            float v = (float) j / detail;
            spline(v, wv, dv);
            for (int i = 0; i <= detail; i++) {
                float u = (float) i / detail;
                spline(u, wu, du);
                float height = 0, depth = 0, slopeX = 0, slopeZ = 0, block = 0, sky = 0;
                for (int c = 0; c < 3; c++) {
                    for (int a = 0; a < 3; a++) {
                        int n = c * 3 + a;
                        float w = wu[a] * wv[c];
                        height += w * nHeight[n];
                        depth += w * nDepth[n];
                        // Derivative weights along one axis with ordinary weights along the other
                        // give the height change per block in x and in z.
                        slopeX += du[a] * wv[c] * nHeight[n];
                        slopeZ += wu[a] * dv[c] * nHeight[n];
                        block += w * nBlock[n];
                        sky += w * nSky[n];
                    }
                }
                int g = j * size + i;
                gridShade[g] = 1;

                if (printed) {
                    float px = worldX + u, pz = worldZ + v;
                    float lower = 0, lowerX = 0, lowerZ = 0, deepest = 0;
                    for (int k = 0; k < dentCount; k++) {
                        float reach = dentReach[k];
                        // Dents out of reach, or more than 0.6 from this base, are skipped so
                        // prints on another level leave this sheet alone.
                        if (Math.abs(px - dentX[k]) > reach || Math.abs(pz - dentZ[k]) > reach
                                || Math.abs(dentBase[k] - b) > 0.6f) {
                            continue;
                        }
                        lower += dent(k, px, pz);
                        // Extra samples SLOPE_STEP along x and z give finite-difference slopes of
                        // the dent field, which are subtracted from the spline slopes below.
                        lowerX += dent(k, px + SLOPE_STEP, pz);
                        lowerZ += dent(k, px, pz + SLOPE_STEP);
                        deepest = Math.max(deepest, depth * dentFooting[k].share);
                    }
                    if (lower != 0 || lowerX != 0 || lowerZ != 0) {
                        // A dent never presses deeper than its footing's share of the snow.
                        float press = lower > 0 ? Math.min(lower, deepest) : lower * Math.min(1, depth / 0.02f);
                        height -= press;
                        depth -= press;
                        slopeX -= (lowerX - lower) / SLOPE_STEP;
                        slopeZ -= (lowerZ - lower) / SLOPE_STEP;
                        if (press > 0) {
                            // Pressed points darken by up to 10%, reached at a press of 0.05; a
                            // 0.025 press gives 0.95.
                            gridShade[g] = 1 - 0.1f * Math.min(1, press / 0.05f);
                        }
                    }
                }

                // Snow never sits below the lifted base, and a point with no depth left rests
                // exactly on it.
                float y = Math.max(height, b + LIFT);
                if (depth <= 0) {
                    y = b + LIFT;
                }
                gridY[g] = (float) (y - originY);

                float fade = Math.clamp(depth / FULL_COVER, 0f, 1f);
                // Smoothstep of depth over FULL_COVER. Depth 0.025 gives fade 0.5, and alpha 0.47
                // + 0.53 * 0.5, about 0.735; depth of 0.0005 or less gives alpha 0.
                fade = fade * fade * (3 - 2 * fade);
                gridAlpha[g] = depth <= 0.0005f ? 0 : 0.47f + 0.53f * fade;

                float length = (float) Math.sqrt(slopeX * slopeX + 1 + slopeZ * slopeZ);
                // The normal is (-slopeX, 1, -slopeZ) normalised. slopeX 0.5 gives a length of
                // about 1.118 and a normal of about (-0.447, 0.894, 0).
                gridNx[g] = -slopeX / length;
                gridNy[g] = 1 / length;
                gridNz[g] = -slopeZ / length;

                // Blended light is packed back into lightmap units, block in the low half and sky
                // in the high half.
                gridLight[g] = (int) (block * 16) | ((int) (sky * 16)) << 16;
            }
        }

        if (printed) {
            // Stitching runs after the whole grid is computed, since it interpolates between
            // finished vertices.
            stitch(worldX, worldZ, b, size);
        }

        float step = 1f / detail;
        float texU = (u1 - u0) / TEXTURE_BLOCKS, texV = (v1 - v0) / TEXTURE_BLOCKS;
        // Texture origin for this block within the 4-block tile; each grid quad then spans a
        // step-sized share of one tile.
        float tu = u0 + texU * Math.floorMod(worldX, TEXTURE_BLOCKS);
        float tv = v0 + texV * Math.floorMod(worldZ, TEXTURE_BLOCKS);
        for (int j = 0; j < detail; j++) {
            for (int i = 0; i < detail; i++) {
                int g00 = j * size + i;
                int g10 = g00 + 1;
                int g01 = g00 + size;
                int g11 = g01 + 1;
                // Skip quads whose corners are all too faint to draw.
                if (gridAlpha[g00] < 0.49f && gridAlpha[g10] < 0.49f && gridAlpha[g01] < 0.49f
                        && gridAlpha[g11] < 0.49f) {
                    continue;
                }
                float x0 = lx + i * step, x1 = x0 + step;
                float z0 = lz + j * step, z1 = z0 + step;
                float ua = tu + texU * i * step, ub = ua + texU * step;
                float va = tv + texV * j * step, vb = va + texV * step;
                // Corners run (x0,z0), (x0,z1), (x1,z1), (x1,z0).
                topVertex(builder, x0, z0, g00, ua, va, packed);
                topVertex(builder, x0, z1, g01, ua, vb, packed);
                topVertex(builder, x1, z1, g11, ub, vb, packed);
                topVertex(builder, x1, z0, g10, ub, va, packed);
                quads++;
            }
        }

        // Rims on the edges that drop away: west, east, north, south.
        float bottom = (float) (b - originY);
        // Rims use the grid edge matching each drop slot: column 0 stepping by size for west,
        // column detail for east, row 0 stepping by 1 for north, and row detail for south.
        if (nDrop[3]) {
            rim(builder, lx, lz, 0, size, size, detail, bottom, -1, 0, false, tu, tv, texU, texV);
        }
        if (nDrop[5]) {
            rim(builder, lx + 1, lz, detail, size, size, detail, bottom, 1, 0, false, tu, tv, texU, texV);
        }
        if (nDrop[1]) {
            rim(builder, lx, lz, 0, 1, size, detail, bottom, 0, -1, true, tu, tv, texU, texV);
        }
        if (nDrop[7]) {
            rim(builder, lx, lz + 1, detail * size, 1, size, detail, bottom, 0, 1, true, tu, tv, texU, texV);
        }
    }

    /** How far dent k lowers the surface at a point. */
    private float dent(int k, float px, float pz) {
        // Coordinates are taken in dent radii. A dent with a direction is evaluated along and
        // across that direction with its stretch; one without uses the radial distance scaled by
        // the footing's side value.
        float relX = (px - dentX[k]) / dentR[k], relZ = (pz - dentZ[k]) / dentR[k];
        float ux = dentDirX[k], uz = dentDirZ[k];
        Footing footing = dentFooting[k];
        if (ux == 0 && uz == 0) {
            // No direction: a round dent.
            return footing.lower(0,
                    (float) Math.sqrt(relX * relX + relZ * relZ) * footing.side,
                    1, dentD[k]);
        }
        float along = relX * ux + relZ * uz;
        // along is the projection on the dent's direction; across is the perpendicular component.
        float across = relZ * ux - relX * uz;
        return footing.lower(along, across, dentStretch[k], dentD[k]);
    }

    // ---- T-junction stitching --------------------------------------------------------------
    // Where a printed column meets a column on the coarser grid, the in-between vertices of the
    // shared edge are interpolated from their neighbours so the two edges meet without cracks.

    /** Whether any gathered dent at about this base reaches the block at (x, z). */
    private boolean printed(int x, int z, float base) {
        // Tests the same square reach and 0.6 base tolerance that column() uses to select dents,
        // so a column and its neighbour agree on whether both are printed.
        for (int k = 0; k < dentCount; k++) {
            float reach = dentReach[k];
            if (dentX[k] + reach >= x && dentX[k] - reach <= x + 1
                    && dentZ[k] + reach >= z && dentZ[k] - reach <= z + 1
                    && Math.abs(dentBase[k] - base) <= 0.6f) {
                return true;
            }
        }
        return false;
    }

    private void stitch(int x, int z, float base, int size) {
        // Each edge facing an unprinted neighbour is stitched so its vertices line up with the
        // neighbour's 4-step edge.
        int detail = size - 1;
        // The printed grid is twice as fine as the near grid.
        int ratio = 2;
        if (!printed(x - 1, z, base)) {
            stitchEdge(0, size, detail, ratio);
        }
        if (!printed(x + 1, z, base)) {
            stitchEdge(detail, size, detail, ratio);
        }
        if (!printed(x, z - 1, base)) {
            stitchEdge(0, 1, detail, ratio);
        }
        if (!printed(x, z + 1, base)) {
            stitchEdge(detail * size, 1, detail, ratio);
        }
    }

    private void stitchEdge(int first, int stride, int detail, int ratio) {
        // With detail 8 and ratio 2, vertices 0, 2, 4, 6 and 8 on the edge stay put, and each odd
        // vertex becomes the mean of its two neighbours in height and alpha. Normals and light are
        // left unchanged.
        for (int k = 0; k < detail; k += ratio) {
            int a = first + stride * k;
            int c = first + stride * (k + ratio);
            for (int m = 1; m < ratio; m++) {
                float t = (float) m / ratio;
                int g = first + stride * (k + m);
                gridY[g] = gridY[a] + (gridY[c] - gridY[a]) * t;
                gridAlpha[g] = gridAlpha[a] + (gridAlpha[c] - gridAlpha[a]) * t;
            }
        }
    }

    private void topVertex(BufferBuilder builder, float x, float z, int g, float gu, float gv, float packing) {
        // Emits one vertex from grid slot g and widens the running Y range for the mesh bounds.
        float vertexY = gridY[g];
        float nx = gridNx[g], ny = gridNy[g], nz = gridNz[g];
        float dot = Math.max(0, (nx * LIGHT_X + ny * LIGHT_Y + nz * LIGHT_Z) / FLAT_LIGHT);
        // Shade is the light term floored at 0.8, scaled by 1 - 0.08 * packing and by the
        // dent darkening. Packing 1 with a flat normal gives about 0.92.
        float shade = Math.min(1f, 0.8f + 0.2f * dot) * (1 - packing * 0.08f) * gridShade[g];

        int alpha = (int) (gridAlpha[g] * 255);
        // Grid alpha fills the top byte of the colour and the tinted shade the low three bytes.
        builder.addVertex(x, vertexY, z, (alpha << 24) | tint(shade), gu, gv,
                OverlayTexture.NO_OVERLAY, gridLight[g], nx, ny, nz);
        minY = Math.min(minY, vertexY);
        maxY = Math.max(maxY, vertexY);
    }

    /** Tinted RGB for a shade factor. */
    int tint(float shade) {
        // Each channel is clamped to 255, for a shade or tint above 1.
        int r = Math.min(255, (int) (tintR * shade * 255));
        int g = Math.min(255, (int) (tintG * shade * 255));
        int b = Math.min(255, (int) (tintB * shade * 255));
        return (r << 16) | (g << 8) | b;
    }

    /** A vertical strip from the grid's edge down to the column's base, along an edge that drops away. */
    private void rim(BufferBuilder builder, float ex, float ez, int first, int stride, int size, int detail,
            float bottom, float nx, float nz, boolean alongX, float tu, float tv, float texU, float texV) {
        // One quad per grid segment along the edge, from the base height up to that segment's two
        // grid heights, at the segment's own alpha and light.
        float step = 1f / detail;
        for (int k = 0; k < detail; k++) {
            int ga = first + stride * k, gb = ga + stride;
            float ya = gridY[ga], yb = gridY[gb];
            // Skip segments with no height above the bottom, or too faint to draw.
            if (ya - bottom < 0.02f && yb - bottom < 0.02f) {
                continue;
            }
            if (gridAlpha[ga] < 0.49f && gridAlpha[gb] < 0.49f) {
                continue;
            }

            float xa = alongX ? ex + k * step : ex, za = alongX ? ez : ez + k * step;
            float xb = alongX ? xa + step : ex, zb = alongX ? ez : za + step;
            float ua = tu + texU * k * step, ub = ua + texU * step;
            // The texture V grows with rim height, capped at one block so the strip stays within
            // one tile.
            float va = tv, vTopA = va + texV * Math.min(1f, ya - bottom), vTopB = va + texV * Math.min(1f, yb - bottom);

            int alphaA = (int) (gridAlpha[ga] * 255), alphaB = (int) (gridAlpha[gb] * 255);
            int colorA = (alphaA << 24) | tint(SIDE_SHADE);
            int colorB = (alphaB << 24) | tint(SIDE_SHADE);
            int lightA = gridLight[ga], lightB = gridLight[gb];

            // The vertex order is reversed for east and north facing rims.
            boolean flip = alongX ? nz < 0 : nx > 0;
            if (flip) {
                builder.addVertex(xb, bottom, zb, colorB, ub, va, OverlayTexture.NO_OVERLAY, lightB, nx, 0f, nz);
                builder.addVertex(xa, bottom, za, colorA, ua, va, OverlayTexture.NO_OVERLAY, lightA, nx, 0f, nz);
                builder.addVertex(xa, ya, za, colorA, ua, vTopA, OverlayTexture.NO_OVERLAY, lightA, nx, 0f, nz);
                builder.addVertex(xb, yb, zb, colorB, ub, vTopB, OverlayTexture.NO_OVERLAY, lightB, nx, 0f, nz);
            } else {
                builder.addVertex(xa, bottom, za, colorA, ua, va, OverlayTexture.NO_OVERLAY, lightA, nx, 0f, nz);
                builder.addVertex(xb, bottom, zb, colorB, ub, va, OverlayTexture.NO_OVERLAY, lightB, nx, 0f, nz);
                builder.addVertex(xb, yb, zb, colorB, ub, vTopB, OverlayTexture.NO_OVERLAY, lightB, nx, 0f, nz);
                builder.addVertex(xa, ya, za, colorA, ua, vTopA, OverlayTexture.NO_OVERLAY, lightA, nx, 0f, nz);
            }
            minY = Math.min(minY, bottom);
            quads++;
        }
    }

    // ---- Caps -------------------------------------------------------------------------------

    /** Overhang beyond the cap box, so the edge reads as a bulge. */
    private static final float EAVE = 0.05f;
    /** How far the cap's sides reach below its base. */
    private static final float SKIRT = 0.04f;

    /** Snow on a partial block: a domed top over the column's cap box, with four short sides. */
    private void cap(BufferBuilder builder, CoverChunk chunk, int surface, int column, int lx, int lz,
            double originY) {
        float b = chunk.base(surface, column);
        // Depth is capped at 0.28 so caps on partial blocks stay low. The eave widens the cap box
        // by up to 0.05 per side, and by 0.3 * depth when shallower.
        float d = Math.min(chunk.depth(surface, column), 0.28f);

        float eave = Math.min(EAVE, d * 0.3f);
        // capBox indices 0 and 1 bound the cap in x, 2 and 3 in z, in block-local units.
        float x0 = lx + chunk.capBox(surface, column, 0) - eave;
        float x1 = lx + chunk.capBox(surface, column, 1) + eave;
        float z0 = lz + chunk.capBox(surface, column, 2) - eave;
        float z1 = lz + chunk.capBox(surface, column, 3) + eave;
        int light = drawLight(chunk, surface, column);

        // Sides reach below the base by up to SKIRT, or 0.4 * depth when shallower.
        float bottom = (float) (b - originY) - Math.min(SKIRT, d * 0.4f);
        float top = (float) (b - originY) + LIFT;
        int n = 4;
        int size = n + 1;

        for (int j = 0; j <= n; j++) {
            for (int i = 0; i <= n; i++) {
                float u = (float) i / n, w = (float) j / n;
                // Dome profile: flat in the middle, falling off cubically towards the edges.
                float backU = 1 - (float) Math.pow(Math.abs(2 * u - 1), 3);
                float backV = 1 - (float) Math.pow(Math.abs(2 * w - 1), 3);
                int g = j * size + i;
                gridY[g] = top + d * (0.15f + 0.85f * backU * backV);
                // Normal from the analytic height gradient.
                float duSlope = -3 * Math.signum(2 * u - 1) * (2 * u - 1) * (2 * u - 1) * 2 * backV * 0.85f * d
                                / Math.max(0.05f, x1 - x0);
                float dvSlope = -3 * Math.signum(2 * w - 1) * (2 * w - 1) * (2 * w - 1) * 2 * backU * 0.85f * d
                                / Math.max(0.05f, z1 - z0);
                float length = (float) Math.sqrt(duSlope * duSlope + 1 + dvSlope * dvSlope);
                gridNx[g] = -duSlope / length;
                gridNy[g] = 1 / length;
                gridNz[g] = -dvSlope / length;
                gridAlpha[g] = 1;
                gridLight[g] = light;
                gridShade[g] = 1;
            }
        }

        // Texture coordinates follow the block-local position, so the cap tiles from the block's
        // own corner.
        float tu = (u1 - u0) / TEXTURE_BLOCKS, tv = (v1 - v0) / TEXTURE_BLOCKS;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                int g00 = j * size + i;
                float xa = x0 + (x1 - x0) * i / n, xb = x0 + (x1 - x0) * (i + 1) / n;
                float za = z0 + (z1 - z0) * j / n, zb = z0 + (z1 - z0) * (j + 1) / n;
                float ua = u0 + tu * (xa - lx), ub = u0 + tu * (xb - lx);
                float va = v0 + tv * (za - lz), vb = v0 + tv * (zb - lz);
                topVertex(builder, xa, za, g00, ua, va, 0);
                topVertex(builder, xa, zb, g00 + size, ua, vb, 0);
                topVertex(builder, xb, zb, g00 + size + 1, ub, vb, 0);
                topVertex(builder, xb, za, g00 + 1, ub, va, 0);
                quads++;
            }
        }

        // The four sides read the dome grid's edges: column 0 and column n stepping by size, then
        // row 0 and row n stepping by 1.
        capSide(builder, x0, z0, 0, size, n, bottom, -1, 0, false, x1 - x0, z1 - z0, tu, tv);
        capSide(builder, x1, z0, n, size, n, bottom, 1, 0, false, x1 - x0, z1 - z0, tu, tv);
        capSide(builder, x0, z0, 0, 1, n, bottom, 0, -1, true, x1 - x0, z1 - z0, tu, tv);
        capSide(builder, x0, z1, n * size, 1, n, bottom, 0, 1, true, x1 - x0, z1 - z0, tu, tv);
    }

    /** One side of a cap, from the top grid's edge down to the bottom height. */
    private void capSide(BufferBuilder builder, float x, float z, int first, int stride, int n, float bottom,
            float nx, float nz, boolean alongX, float wx, float wz, float tu, float tv) {
        // Splits the side into n equal segments matching the dome's edge vertices, all opaque,
        // with light from the segment's first vertex and texture height capped at one block.
        float span = alongX ? wx : wz;
        float seg = span / n;
        for (int k = 0; k < n; k++) {
            int ga = first + stride * k, gb = ga + stride;
            float ya = gridY[ga], yb = gridY[gb];

            float ex0 = alongX ? x + k * seg : x;
            float ez0 = alongX ? z : z + k * seg;
            float ex1 = alongX ? ex0 + seg : x;
            float ez1 = alongX ? z : ez0 + seg;
            int color = 255 << 24 | tint(SIDE_SHADE);
            int light = gridLight[ga];
            float ua0 = u0 + tu * k * seg, ua1 = ua0 + tu * seg;
            float v0b = v0;
            float v1b = v0b + tv * Math.min(1, ya - bottom);

            // The vertex order is reversed for east and north facing sides, as in rim().
            boolean flip = alongX ? nz < 0 : nx > 0;
            if (flip) {
                builder.addVertex(ex1, bottom, ez1, color, ua1, v0b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex0, bottom, ez0, color, ua0, v0b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex0, ya, ez0, color, ua0, v1b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex1, yb, ez1, color, ua1, v1b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
            } else {
                builder.addVertex(ex0, bottom, ez0, color, ua0, v0b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex1, bottom, ez1, color, ua1, v0b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex1, yb, ez1, color, ua1, v1b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
                builder.addVertex(ex0, ya, ez0, color, ua0, v1b, OverlayTexture.NO_OVERLAY, light, nx, 0f, nz);
            }
            minY = Math.min(minY, bottom);
            quads++;
        }
    }

    @Override
    public void close() {
        // Meshes are closed first, then the far renderer, then the shared byte buffer that the
        // builders used.
        closeAll();
        far.close();
        bytes.close();
    }
}
