/*
 * Checks that CoverStorage keeps a chunk's snow across a save and a fresh load. Each test builds
 * seeded chunks over one shared stone world, stores them, and reads them back through a new
 * storage on the same folder. Reloaded chunks are surveyed again before being compared. The tests
 * also cover region files for negative chunks, absent chunks, and data of another version or
 * damaged data loading as nothing.
 */
package com.galtaria.hoarfrost.client;

import static org.junit.jupiter.api.Assertions.*;

import com.galtaria.hoarfrost.sim.CoverChunk;
import com.galtaria.hoarfrost.sim.SnowSettings;
import com.galtaria.hoarfrost.sim.SnowSimulation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoverStorageTest {
    private static Level level;
    @TempDir
    Path directory;

    @BeforeAll
    static void world() {
        WorldStore store = new WorldStore(DimensionType.OVERWORLD);
        store.fill(-48, 56, -48, 47, 63, 47, Blocks.STONE.defaultBlockState());
        // A small stone block standing above the flat floor, so chunk (0, 0) has a raised surface
        // as well as the plain ground.
        store.fill(3, 64, 3, 5, 65, 3, Blocks.STONE.defaultBlockState());
        level = new ClientLevel(Level.OVERWORLD, store);
    }

    /** A seeded chunk whose snow differs by column: blasted in one corner, trodden in another. */
    private static CoverChunk snowy(int cx, int cz) {
        SnowSettings settings = new SnowSettings();
        // Cold everywhere, so snow settles in every column of the test chunk whatever its
        // position.
        settings.everywhereCold = true;
        SnowSimulation simulation = new SnowSimulation(settings);
        CoverChunk chunk = new CoverChunk(cx, cz);
        simulation.cover().put(chunk);
        simulation.prepare(level, chunk);
        // Blasts the corner column (4, 4) of the chunk so its depth differs from the untouched
        // middle.
        simulation.cover().blast(cx * 16 + 4, 64, cz * 16 + 4, 3, 0.6f);
        // A step near column (12, 12) packs the snow there, giving the chunk a trodden value to
        // survive the round trip.
        simulation.cover().step(level, cx * 16 + 12.5, 64, cz * 16 + 12.5, 0, 0, 1, 0.3f, 2);
        return chunk;
    }

    /** A chunk read back from storage, surveyed again so its snow lands on its surfaces. */
    private static CoverChunk reload(CoverStorage storage, int cx, int cz) {
        CoverChunk chunk = storage.load(cx, cz);
        assertNotNull(chunk, cx + ", " + cz);
        SnowSettings settings = new SnowSettings();
        settings.everywhereCold = true;
        // Loaded chunks hold only their stored snow; preparing them against the same world places
        // that snow on the surfaces the comparison reads.
        new SnowSimulation(settings).prepare(level, chunk);
        return chunk;
    }

    private static void assertSameSnow(CoverChunk expected, CoverChunk actual) {
        for (int s = 0; s < CoverChunk.SURFACES; s++) {
            for (int c = 0; c < CoverChunk.COLUMNS; c++) {
                assertEquals(expected.base(s, c), actual.base(s, c), 1e-6f);
                assertEquals(expected.depth(s, c), actual.depth(s, c), 0.001f);
                // Base comes from the fresh survey and must match almost exactly; depth and packed
                // are read from the file and may differ by a small rounding.
                assertEquals(expected.packed(s, c), actual.packed(s, c), 0.003f);
            }
        }
    }

    @Test
    void storedChunksComeBackAfterFlush() throws IOException {
        int[][] at = {{0, 0}, {1, 2}, {-1, -2}};
        CoverChunk[] chunks = new CoverChunk[at.length];
        CoverStorage storage = new CoverStorage(directory.resolve("overworld"));
        for (int i = 0; i < at.length; i++) storage.store(chunks[i] = snowy(at[i][0], at[i][1]));
        // Different depths at the blasted and plain columns show the comparison checks per-column
        // values, not one uniform layer.
        assertNotEquals(chunks[0].depth(0, CoverChunk.index(4, 4)), chunks[0].depth(0, CoverChunk.index(9, 9)));
        assertTrue(chunks[0].packed(0, CoverChunk.index(12, 12)) > 0.1f);
        storage.flush(0, 0);
        try (var files = Files.list(directory.resolve("overworld"))) {
            // Chunks (0, 0) and (1, 2) share region (0, 0), while (-1, -2) falls in region (-1,
            // -1), so two files are written.
            assertEquals(2, files.count(), "a negative region has its own file");
        }

        CoverStorage again = new CoverStorage(directory.resolve("overworld"));
        for (int i = 0; i < at.length; i++) assertSameSnow(chunks[i], reload(again, at[i][0], at[i][1]));
        // A chunk never stored loads as null rather than as empty snow.
        assertNull(again.load(3, 3));
    }

    @Test
    void closeWritesWhatWasOnlyStored() {
        CoverChunk chunk = snowy(-1, 0);
        CoverStorage storage = new CoverStorage(directory);
        storage.store(chunk);
        storage.close();
        assertSameSnow(chunk, reload(new CoverStorage(directory), -1, 0));
    }

    @Test
    void dataOfAnotherVersionOrDamagedLoadsAsNone() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                Files.newOutputStream(directory.resolve("r.0.0.snow"))))) {
            out.writeInt(CoverStorage.MAGIC);
            out.writeShort(1);
            // 3 × 32 + 2 = 98 is the key for chunk (2, 3).
            out.writeShort(3 << 5 | 2); // chunk (2, 3) of region (0, 0), 32 chunks a row
            out.writeInt(3);
            out.write(new byte[] {99, 0, 0});
        }
        assertNull(new CoverStorage(directory).load(2, 3));
        // A damaged region is logged and read as empty; the cover goes on.
        Files.write(directory.resolve("r.1.0.snow"), new byte[] {1, 2, 3});
        // Chunk x 40 lies in region 1, since 40 / 32 rounds down to 1.
        assertNull(new CoverStorage(directory).load(40, 5));
    }
}
