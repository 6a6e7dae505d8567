/*
 * Keeps cover chunks on disk between visits, grouped 32 by 32 into gzipped region files in one
 * directory per world (or server) and dimension. Regions are read whole into memory on first use;
 * store and load work on that copy, and flush writes the changed ones back, each through a
 * temporary file moved into place, then forgets those far from the camera. Storage never stops the
 * game: the first failure is logged and the cover carries on without that data.
 */
package com.galtaria.hoarfrost.client;

import com.galtaria.hoarfrost.Hoarfrost;
import com.galtaria.hoarfrost.sim.CoverChunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Region files of stored cover chunks for one dimension. */
public final class CoverStorage {
    /** Chunks per region side, as a shift: 32 by 32 chunks a file. */
    private static final int SHIFT = 5, SIDE = 1 << SHIFT;
    /** Regions whose chunks all lie more than this many chunks from the camera are dropped on flush. */
    private static final int KEEP = 16;
    /** Marks a region file; a file without it is not read. */
    static final int MAGIC = 0x48465247; // "HFRG"

    private static final class Region {
        final byte[][] chunks = new byte[SIDE * SIDE][];
        boolean changed;
    }

    private final Path directory;
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    /** Set after the first failure is logged, so a broken disk doesn't flood the log. */
    private boolean failed;

    public CoverStorage(Path directory) {
        this.directory = directory;
    }

    public void store(CoverChunk chunk) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            chunk.write(out);
        } catch (IOException e) {
            fail("Writing snow cover failed", e);
            return;
        }
        Region region = region(chunk.x >> SHIFT, chunk.z >> SHIFT);
        region.chunks[slot(chunk.x, chunk.z)] = bytes.toByteArray();
        region.changed = true;
    }

    /** The stored chunk, or null when none is stored (or its data is of another version). */
    public CoverChunk load(int cx, int cz) {
        byte[] data = region(cx >> SHIFT, cz >> SHIFT).chunks[slot(cx, cz)];
        if (data == null) return null;
        try {
            return CoverChunk.read(cx, cz, new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            fail("Reading stored snow cover failed", e);
            return null;
        }
    }

    /** Writes every changed region and forgets those far from the camera's chunk. */
    public void flush(int cameraChunkX, int cameraChunkZ) {
        ObjectIterator<Long2ObjectMap.Entry<Region>> it = regions.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Region> entry = it.next();
            int rx = (int) entry.getLongKey(), rz = (int) (entry.getLongKey() >> 32);
            if (entry.getValue().changed) write(rx, rz, entry.getValue());
            // Chebyshev distance in chunks from the camera to the region's nearest chunk.
            int dx = Math.max(0, Math.max((rx << SHIFT) - cameraChunkX, cameraChunkX - (rx << SHIFT) - SIDE + 1));
            int dz = Math.max(0, Math.max((rz << SHIFT) - cameraChunkZ, cameraChunkZ - (rz << SHIFT) - SIDE + 1));
            if (Math.max(dx, dz) > KEEP) it.remove();
        }
    }

    /** Writes everything still changed and forgets all regions. */
    public void close() {
        for (Long2ObjectMap.Entry<Region> entry : regions.long2ObjectEntrySet()) {
            if (entry.getValue().changed) {
                write((int) entry.getLongKey(), (int) (entry.getLongKey() >> 32), entry.getValue());
            }
        }
        regions.clear();
    }

    private static int slot(int cx, int cz) {
        return (cz & (SIDE - 1)) << SHIFT | (cx & (SIDE - 1));
    }

    private Path file(int rx, int rz) {
        return directory.resolve("r." + rx + "." + rz + ".snow");
    }

    /** The region in memory, read from disk on first use; empty when there is no file or it can't be read. */
    private Region region(int rx, int rz) {
        long key = (long) rz << 32 | (rx & 0xFFFFFFFFL);
        Region region = regions.get(key);
        if (region != null) return region;
        region = new Region();
        regions.put(key, region);
        Path file = file(rx, rz);
        if (!Files.isRegularFile(file)) return region;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readInt() != MAGIC) throw new IOException("not a cover region: " + file);
            int count = in.readUnsignedShort();
            for (int n = 0; n < count; n++) {
                int slot = in.readUnsignedShort();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                region.chunks[slot & (SIDE * SIDE - 1)] = data;
            }
        } catch (IOException | RuntimeException e) {
            // A damaged file counts as empty; whatever was read before the damage is kept.
            fail("Reading stored snow cover failed", e);
        }
        return region;
    }

    private void write(int rx, int rz, Region region) {
        Path file = file(rx, rz);
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(directory);
            int count = 0;
            for (byte[] data : region.chunks) if (data != null) count++;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new GZIPOutputStream(Files.newOutputStream(temporary))))) {
                out.writeInt(MAGIC);
                out.writeShort(count);
                for (int slot = 0; slot < region.chunks.length; slot++) {
                    if (region.chunks[slot] == null) continue;
                    out.writeShort(slot);
                    out.writeInt(region.chunks[slot].length);
                    out.write(region.chunks[slot]);
                }
            }
            // The move replaces the old file in one step, so a crash leaves either file whole.
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            region.changed = false;
        } catch (IOException | RuntimeException e) {
            // Left marked changed, so the next flush tries again.
            fail("Saving snow cover failed", e);
        }
    }

    private void fail(String message, Exception e) {
        if (failed) return;
        failed = true;
        Hoarfrost.LOGGER.warn("{} in {}; the snow goes on without it", message, directory, e);
    }
}
