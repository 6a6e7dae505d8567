package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.sim.SnowCover;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The ground around the player, as far as the render distance reaches, the way the land looks
 * with its snow: every loaded chunk's surface and snow depth, read from the client's chunks.
 */
public final class FarSnow {
    public static final class Chunk {
        public final int x;
        public final int z;
        // Per column (z << 4 | x): the top of the surface in world coordinates (NaN where
        // there is none), the depth of the snow on it, and the packed light.
        public final float[] base = new float[256];
        public final float[] depth = new float[256];
        public final int[] light = new int[256];
        boolean sampled;
        /** Bumped when the samples change, so the geometry built from them knows to rebuild. */
        public int revision;

        Chunk(int x, int z) {
            this.x = x;
            this.z = z;
            Arrays.fill(base, Float.NaN);
        }

        public boolean sampled() {
            return sampled;
        }
    }

    // Snow depth on open ground and on crowns of leaves.
    private static final float OPEN = SnowCover.capacity(1f) * 0.6f;
    /**
     * Leaf crowns hold less snow than open ground, but both use the same 0.6 share of capacity.
     */
    private static final float CROWN = SnowCover.capacity(0.7f) * 0.6f;

    private final Long2ObjectOpenHashMap<Chunk> chunks = new Long2ObjectOpenHashMap<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private long[] order = new long[0];
    private int resampleCursor;
    private int ticks;

    public Chunk chunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    public Iterable<Chunk> chunks() {
        return chunks.values();
    }

    public void clear() {
        chunks.clear();
    }

    /** A changed block marks its chunk for a fresh survey. */
    public void blockChanged(int x, int z) {
        // The shift floors, so negative coordinates land in the right chunk: x = -1 gives chunk
        // -1.
        Chunk chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (chunk != null) {
            chunk.sampled = false;
        }
    }

    /**
     * Reads the land around the player, a little each tick within the time budget: unsampled
     * chunks nearest the player come first.
     */
    public void tick(ClientLevel level, Vec3 camera, int radius, long budgetNanos) {
        ticks++;
        int cx = Mth.floor(camera.x) >> 4;
        int cz = Mth.floor(camera.z) >> 4;

        // Runs on the first tick, then once every 20 ticks.
        if (ticks % 20 == 1) {
            // Once a second: chunks out of range or unloaded go, loaded ones that came into
            // range are added for the reading below.
            ObjectIterator<Chunk> it = chunks.values().iterator();
            while (it.hasNext()) {
                Chunk chunk = it.next();
                // Chunks are kept out to radius + 1 but added only within radius. This keeps edge
                // chunks from being dropped and re-added as the camera moves back and forth.
                if (Math.abs(chunk.x - cx) > radius + 1 || Math.abs(chunk.z - cz) > radius + 1
                        || !level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                    it.remove();
                }
            }
            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    long key = ChunkPos.asLong(x, z);
                    if (!chunks.containsKey(key) && level.getChunkSource().hasChunk(x, z)) {
                        chunks.put(key, new Chunk(x, z));
                    }
                }
            }
            // A snapshot of the keys. It can hold chunks removed since, which is why the lookup
            // below may return null.
            order = chunks.keySet().toLongArray();
        }

        // Unsampled chunks first, nearest the player.
        List<Chunk> pending = new ArrayList<>();
        for (Chunk chunk : chunks.values()) {
            if (!chunk.sampled) {
                pending.add(chunk);
            }
        }
        // The deadline is checked after each sample, so at least one pending chunk is read every
        // tick, even with a zero budget.
        long deadline = System.nanoTime() + budgetNanos;
        if (!pending.isEmpty()) {
            // Chebyshev distance, matching the square range used above.
            pending.sort((a, b) -> Integer.compare(
                    Math.max(Math.abs(a.x - cx), Math.abs(a.z - cz)),
                    Math.max(Math.abs(b.x - cx), Math.abs(b.z - cz))));
            for (Chunk chunk : pending) {
                sample(level, chunk);
                if (System.nanoTime() > deadline) {
                    return;
                }
            }
        } else if (order.length > 0 && ticks % 4 == 0) {
            // Round robin: one chunk is read again every four ticks.
            Chunk chunk = chunks.get(order[resampleCursor++ % order.length]);
            // Null when the key left the map since the order was built.
            if (chunk != null) {
                sample(level, chunk);
            }
        }
    }

    private void sample(ClientLevel level, Chunk chunk) {
        // Marked before reading. A later blockChanged clears the flag again and queues the chunk.
        chunk.sampled = true;
        chunk.revision++;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int column = lz << 4 | lx;
                int x = chunk.x * 16 + lx;
                int z = chunk.z * 16 + lz;
                // Reset first, so skipped columns read as no surface (NaN) and no snow.
                chunk.base[column] = Float.NaN;
                chunk.depth[column] = 0.0f;

                // The heightmap gives the first free block above the top, so minus one is the top
                // block itself.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                if (y < level.getMinBuildHeight()) {
                    continue;
                }
                // A snow layer on top is the surface.
                pos.set(x, y + 1, z);
                // A snow layer counts as the surface, so the top comes from its shape.
                if (level.getBlockState(pos).getBlock() instanceof SnowLayerBlock) {
                    y++;
                }
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                // A fluid with no collision shape, such as open water, gives no surface.
                if (!state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty()) {
                    continue;
                }
                VoxelShape shape = state.getShape(level, pos);
                if (shape.isEmpty()) {
                    continue;
                }
                // Shapes taller than a block are capped at its top. A fence reaching 1.5 counts as
                // 1.0.
                float base = y + (float) Math.min(1.0, shape.max(Direction.Axis.Y));
                // The small lift reads the light where the top face opens. For a full block that
                // is the block above.
                pos.set(x, Mth.floor(base + 0.02f), z);
                int blockLight = level.getBrightness(LightLayer.BLOCK, pos);
                chunk.base[column] = base;
                // Block light goes in bits 4 to 7 and sky light is fixed at 15 in bits 20 to 23,
                // the usual packed light layout.
                chunk.light[column] = (blockLight << 4) | (0xF << 20);
                // Block light of 11 or more, or land where no snow falls, leaves a bare surface.
                if (blockLight >= 11 || !Climate.snowsAt(level, pos)) {
                    continue;
                }
                // Under a snow layer, the block it lies on decides between crown and open ground.
                if (state.getBlock() instanceof SnowLayerBlock) state = level.getBlockState(pos.set(x, y - 1, z));
                chunk.depth[column] = state.is(BlockTags.LEAVES) ? CROWN : OPEN;
            }
        }
    }
}
