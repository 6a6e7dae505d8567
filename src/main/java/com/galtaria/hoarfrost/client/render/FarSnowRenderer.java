package com.galtaria.hoarfrost.client.render;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.galtaria.hoarfrost.client.FarSnow;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Builds and draws the far terrain's snow as its own meshes, from the topography kept in [FarSnow]:
 * one smoothed top quad per snowy column.
 *
 * <p>Meshes cover regions of 4×4 real chunks. Vertices are stored relative to the region's corner and a
 * floored origin height, so they stay small in single precision; the draw passes the camera-relative
 * region offset to the shader. Each region keeps its own bounding box for frustum culling. */
final class FarSnowRenderer implements AutoCloseable {

    /** Real chunks per region edge. */
    private static final int REGION = 4;

    /** Minimum height of the snow plane above the column's base. */
    private static final float LIFT = 0.012F;

    /** How far a neighbouring column's top may differ from this one (beyond its depth) and still be averaged
     * into a corner. */
    private static final float STEP = 0.3F;

    /** The time one frame may spend rebuilding meshes. */
    private static final long BUDGET_NANOS = 1_500_000;

    private final FarSnow snow;
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    /**
     * One scratch buffer is shared by every build. This works because only one mesh is built at a
     * time.
     */
    private final ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 18);
    private final List<Region> dirty = new ArrayList<>();
    /**
     * Corner heights relative to originY. Bit 0 of the index selects +x and bit 1 selects +z.
     */
    private final float[] corner = new float[4];

    // Scratch for one build, filled in by chunk()
    private int quads;
    /**
     * Range of the stored corner heights, used to size the region's bounds.
     */
    private float minY, maxY;

    FarSnowRenderer(FarSnow snow) {
        this.snow = snow;
    }

    /** One region's render state. */
    private static final class Region {
        final int x, z;
        VertexBuffer buffer;
        /** Whether the current build is empty; a mesh is only ever uploaded with quads in it. */
        boolean empty = true;
        /** The key the current build was made from, matched against a fresh one. */
        long builtKey = Long.MIN_VALUE;
        /** The fresh key, computed in update and recorded by build. */
        long key;
        /** Height subtracted from the vertices; physical = stored + origin. Floored so the subtraction is exact. */
        double originY;
        AABB bounds;
        /** Horizontal distance to the camera, for picking which dirty regions get this frame's budget. */
        double distanceSq;
        int quads;

        Region(int x, int z) {
            this.x = x;
            this.z = z;
        }

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            // Reset so that a closed region rebuilds if it is used again.
            builtKey = Long.MIN_VALUE;
        }
    }

    /** Drops every built mesh, so the next update rebuilds them all. */
    void invalidate() {
        for (Region region : regions.values()) region.close();
        regions.clear();
    }

    /** Rebuilds the dirty regions' meshes, nearest first and within the time budget; leftovers wait a
     * frame. near answers which chunks are drawn elsewhere, so their columns are left bare here. */
    void update(CoverRenderer look, Vec3 cam, BiPredicate<Integer, Integer> near) {
        for (FarSnow.Chunk chunk : snow.chunks()) {
            // floorDiv keeps negative chunks in the right region: chunk -1 goes to region -1,
            // where plain division would give 0.
            long key = ChunkPos.asLong(Math.floorDiv(chunk.x, REGION), Math.floorDiv(chunk.z, REGION));
            if (!regions.containsKey(key)) {
                regions.put(key, new Region(Math.floorDiv(chunk.x, REGION), Math.floorDiv(chunk.z, REGION)));
            }
        }
        dirty.clear();
        for (var it = regions.values().iterator(); it.hasNext(); ) {
            Region region = it.next();
            // Built from the revisions of the chunks this mesh draws, and of the sampled chunks
            // around it, whose tops the edge corners average; chunks left out count as 0.
            long key = 1;
            boolean any = false;
            for (int dz = -1; dz <= REGION; dz++) {
                for (int dx = -1; dx <= REGION; dx++) {
                    int cx = region.x * REGION + dx, cz = region.z * REGION + dz;
                    FarSnow.Chunk chunk = snow.chunk(cx, cz);
                    boolean inside = dx >= 0 && dz >= 0 && dx < REGION && dz < REGION;
                    boolean drawn = chunk != null && chunk.sampled() && (!inside || !near.test(cx, cz));
                    any |= inside && chunk != null;
                    key = key * 31 + (drawn ? chunk.revision + 1 : 0);
                }
            }
            // A region with no chunk at all is dropped and its vertex buffer freed.
            if (!any) {
                region.close();
                it.remove();
                continue;
            }
            region.key = key;
            // This measures to the region's centre, 32 blocks in from its corner on a 64-block
            // edge.
            double ddx = region.x * REGION * 16 + REGION * 8 - cam.x;
            double ddz = region.z * REGION * 16 + REGION * 8 - cam.z;
            region.distanceSq = ddx * ddx + ddz * ddz;
            if (region.builtKey != key) dirty.add(region);
        }
        dirty.sort((a, b) -> Double.compare(a.distanceSq, b.distanceSq));
        long deadline = System.nanoTime() + BUDGET_NANOS;
        for (Region region : dirty) {
            build(look, region, near);
            // The deadline is checked after each build, so at least one region builds per frame.
            // Regions skipped here keep their old builtKey and stay dirty.
            if (System.nanoTime() > deadline) break;
        }
        // Leave no vertex buffer bound
        VertexBuffer.unbind();
    }

    /** Draws the snow meshes the frustum holds, setting the offset uniform to each region's position relative
     * to the camera; returns how many quads that was. */
    int draw(Vec3 cam, Frustum frustum, Uniform offset) {
        int drawn = 0;
        for (Region region : regions.values()) {
            // An empty region may still hold an older buffer, so the empty flag is checked before
            // drawing.
            if (region.buffer == null || region.empty || !frustum.isVisible(region.bounds)) continue;
            if (offset != null) {
                // The offset is the region's corner and origin minus the camera. Added to the
                // small stored vertices, it gives camera-relative positions.
                offset.set((float) (region.x * REGION * 16 - cam.x), (float) (region.originY - cam.y),
                        (float) (region.z * REGION * 16 - cam.z));
                offset.upload();
            }
            region.buffer.bind();
            region.buffer.draw();
            drawn += region.quads;
        }
        return drawn;
    }

    private void build(CoverRenderer look, Region region, BiPredicate<Integer, Integer> near) {
        // Recorded before building, so an empty result also counts as built until the key changes.
        region.builtKey = region.key;
        // The origin sits at the floor of the lowest sampled column.
        float lowest = Float.MAX_VALUE;
        for (int dz = 0; dz < REGION; dz++) {
            for (int dx = 0; dx < REGION; dx++) {
                FarSnow.Chunk chunk = snow.chunk(region.x * REGION + dx, region.z * REGION + dz);
                if (chunk == null || !chunk.sampled()) continue;
                for (float b : chunk.base) {
                    if (!Float.isNaN(b)) lowest = Math.min(lowest, b);
                }
            }
        }
        if (lowest == Float.MAX_VALUE) { // nothing sampled: empty until a chunk answers
            region.empty = true;
            return;
        }
        // Flooring keeps the origin a whole number. For example, a lowest base of 63.7 gives an
        // origin of 63.
        region.originY = Math.floor(lowest);

        BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        quads = 0;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        for (int dz = 0; dz < REGION; dz++) {
            for (int dx = 0; dx < REGION; dx++) {
                int cx = region.x * REGION + dx, cz = region.z * REGION + dz;

                FarSnow.Chunk chunk = snow.chunk(cx, cz);
                if (chunk != null && chunk.sampled() && !near.test(cx, cz)) chunk(look, builder, chunk, dx * 16, dz * 16, (float) region.originY);
            }
        }
        MeshData data = builder.build(); // null when no quad was written
        if (data == null) {
            region.empty = true;
            return;
        }
        // The buffer is reused across rebuilds. Only its contents are replaced.
        if (region.buffer == null) region.buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        region.buffer.bind();
        region.buffer.upload(data);
        region.empty = false;
        region.quads = quads;
        // In physical space, grown by half a block vertically
        double x0 = region.x * REGION * 16.0, z0 = region.z * REGION * 16.0;
        region.bounds = new AABB(x0, region.originY + minY - 0.5, z0, x0 + REGION * 16.0, region.originY + maxY + 0.5, z0 + REGION * 16.0);
    }

    /** The top of the snow at an absolute block column, or NaN when its chunk is missing or not sampled. */
    private float top(int x, int z) {
        FarSnow.Chunk chunk = snow.chunk(x >> 4, z >> 4);
        if (chunk == null || !chunk.sampled()) return Float.NaN;
        // Index is z * 16 + x within the chunk. The & 15 wraps negative coordinates, so x = -1
        // lands on column 15.
        int column = (z & 15) << 4 | (x & 15);
        return chunk.base[column] + chunk.depth[column];
    }

    /** Emits one chunk's snow: one quad per column with snow on it. Each corner's height averages the tops of
     * the four columns touching that corner, skipping those further than STEP plus the depth from this
     * column's top, and never drops below LIFT above the column's base. ox/oz place the chunk within the
     * region, and originY is subtracted from every height. */
    private void chunk(CoverRenderer look, BufferBuilder builder, FarSnow.Chunk chunk,
                       int ox, int oz, float originY) {
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int column = lz << 4 | lx;
                float depth = chunk.depth[column];
                float b = chunk.base[column];
                // A NaN base means no column, and depth under 0.002 counts as no snow.
                if (Float.isNaN(b) || depth < 0.002F) continue;

                int x = chunk.x * 16 + lx, z = chunk.z * 16 + lz;
                float h = b + depth;

                for (int c = 0; c < 4; c++) {
                    // cx and cz pick the 2×2 block of columns sharing corner c. For c = 0 these
                    // are columns x-1..x and z-1..z, which meet at the quad's (x, z) corner.
                    int cx = (c & 1) == 0 ? -1 : 0, cz = (c & 2) == 0 ? -1 : 0;
                    float sum = 0;

                    int n = 0;
                    for (int k = 0; k < 4; k++) {
                        float t = top(x + cx + (k & 1), z + cz + (k >> 1));
                        if (!Float.isNaN(t) && Math.abs(t - h) <= STEP + depth) {
                            sum += t;
                            n++;
                        }
                    }
                    // n > 0 always holds since the column itself reads t == h
                    corner[c] = Math.max(b + LIFT, n > 0 ? sum / n : h) - originY;
                }

                float x0 = ox + lx, z0 = oz + lz;
                // Facet normal, for shading only
                float nx = (corner[0] + corner[2] - corner[1] - corner[3]) * 0.5F;
                float nz = (corner[0] + corner[1] - corner[2] - corner[3]) * 0.5F;
                float length = (float) Math.sqrt(nx * nx + 1F + nz * nz);
                nx /= length;
                nz /= length;
                float ny = 1F / length;
                // Flatter facets are tinted brighter
                int color = 0xFF000000 | look.tint(Math.min(1F, 0.85F + 0.15F * ny));
                int light = chunk.light[column];
                // Takes the 4-bit block and sky levels from bits 4 and 20 and repacks each as
                // level × 16 in the low and high halves. For example, full light gives 240 | 240
                // << 16.
                int packed = (light >> 4 & 15) * 16 | (light >> 20 & 15) * 16 << 16;
                float u = look.u(x, 0), v = look.v(z, 0), u2 = look.u(x, 1), v2 = look.v(z, 1);
                // Corners 0, 2, 3 and 1 here are (x0,z0), (x0,z0+1), (x0+1,z0+1) and (x0+1,z0).
                builder.addVertex(x0, corner[0], z0, color, u, v, OverlayTexture.NO_OVERLAY, packed, nx, ny, nz);
                builder.addVertex(x0, corner[2], z0 + 1, color, u, v2, OverlayTexture.NO_OVERLAY, packed, nx, ny, nz);
                builder.addVertex(x0 + 1, corner[3], z0 + 1, color, u2, v2, OverlayTexture.NO_OVERLAY, packed, nx, ny, nz);
                builder.addVertex(x0 + 1, corner[1], z0, color, u2, v, OverlayTexture.NO_OVERLAY, packed, nx, ny, nz);
                quads++;
                for (float y : corner) {
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
    }

    @Override
    public void close() {
        invalidate();
        // The shared byte buffer is closed only after every mesh is gone.
        bytes.close();
    }
}
