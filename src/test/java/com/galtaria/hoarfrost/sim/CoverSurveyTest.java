/*
 * Checks how a chunk survey turns block shapes into the per-column arrays the snow cover uses:
 * base height, calm, windy values per direction, flags, cap boxes and lee deposition. Each test
 * builds flat stone ground in a fresh WorldStore and places blocks. It then surveys chunk (0, 0)
 * with a predicate that accepts every position and reads the arrays by column index. The last two
 * tests run SnowCover updates and a SnowSimulation to show the survey's LIT and COLD flags drive
 * melting and growth. They also show that a resurvey keeps depth and packing.
 */
package com.galtaria.hoarfrost.sim;

import static org.junit.jupiter.api.Assertions.*;

import com.galtaria.hoarfrost.weather.SnowConditions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoverSurveyTest {
    private WorldStore store;
    private Level level;

    /** Flat stone ground with its top face at y = 64 around chunks -1..1. */
    @BeforeEach
    void world() {
        store = new WorldStore(DimensionType.OVERWORLD);
        // Stone fills y 56 to 63, so the walkable top face is at y 64.
        store.fill(-32, 56, -32, 47, 63, 47, Blocks.STONE.defaultBlockState());
        level = new ClientLevel(Level.OVERWORLD, store);
    }

    private void put(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        store.fill(x0, y0, z0, x1, y1, z1, block.defaultBlockState());
    }

    private CoverChunk survey() {
        CoverChunk chunk = new CoverChunk(0, 0);
        // The predicate answers true for every position, so no column is skipped.
        new CoverSurvey().survey(level, chunk, (l, p) -> true);
        return chunk;
    }

    private static int top(int x, int z) {
        return CoverChunk.index(x, z);
    }

    @Test
    void openGroundIsEvenAndAWallShelters() {
        CoverChunk open = survey();
        int e = top(8, 8);
        assertTrue(open.surveyed());
        assertEquals(64f, open.base[e]);
        assertEquals(1f, open.calm[e], 0.01f);
        assertEquals(CoverChunk.COLD, open.flags[e]);
        assertFalse(open.has(CoverChunk.UNDER, e));
        for (int o = 1; o < CoverChunk.DIRECTIONS; o++) assertEquals(open.windy[e * 8], open.windy[e * 8 + o]);

        // A wall three blocks high along z at x = 5: east of it the wind toward +x (angle 0) drops
        // its snow, the wind toward -x (angle pi) scours.
        put(5, 64, 0, 5, 66, 15, Blocks.STONE);
        CoverChunk walled = survey();
        // The lee column is two blocks east of the wall at x 5 and the windward column one block
        // west. Angle 0 is wind toward +x.
        int lee = top(7, 8), windward = top(4, 8);
        assertTrue(walled.deposition(lee, 0, 1) > 2f);
        assertTrue(walled.deposition(lee, 0, 1) > walled.deposition(lee, (float) Math.PI, 1) + 1f);
        assertTrue(walled.deposition(windward, 0, 1) < walled.calm[windward]);
        assertTrue(walled.deposition(windward, (float) Math.PI, 1) > walled.deposition(windward, 0, 1) + 1f);
        // The wall's own column has its surface on top of three blocks: 64 + 3 = 67.
        assertEquals(67f, walled.base[top(5, 8)]);
    }

    @Test
    void leafCrownAndFencePost() {
        put(8, 64, 8, 8, 67, 8, Blocks.OAK_LOG);
        put(6, 68, 6, 10, 69, 10, Blocks.OAK_LEAVES);
        put(2, 64, 2, 2, 64, 2, Blocks.OAK_FENCE);
        CoverChunk chunk = survey();

        // Adding COLUMNS addresses the second surface in the same column, here the ground under
        // the leaf crown.
        int crown = top(7, 7), under = CoverChunk.COLUMNS + crown;
        assertEquals(70f, chunk.base[crown]);
        assertNotEquals(0, chunk.flags[crown] & CoverChunk.LEAVES);
        assertEquals(0.7f, chunk.calm[crown], 0.01f);
        assertEquals(64f, chunk.base[under]);
        assertTrue(chunk.calm[under] > 0.05f && chunk.calm[under] < 0.6f, "calm " + chunk.calm[under]);
        assertFalse(chunk.has(CoverChunk.UNDER, top(8, 8)), "no gap along the trunk");

        int post = top(2, 2);
        assertEquals(65f, chunk.base[post]);
        assertNotEquals(0, chunk.flags[post] & CoverChunk.CAP);
        // The fence post's cap spans 0.375 to 0.625 of the block on both horizontal axes.
        assertEquals(0.375f, chunk.capBox(CoverChunk.TOP, post, 0));
        assertEquals(0.625f, chunk.capBox(CoverChunk.TOP, post, 1));
        assertEquals(0.375f, chunk.capBox(CoverChunk.TOP, post, 2));
        assertEquals(0.625f, chunk.capBox(CoverChunk.TOP, post, 3));
        assertEquals(0, chunk.flags[top(12, 12)] & (CoverChunk.CAP | CoverChunk.LEAVES));
    }

    @Test
    void lampMeltsSnowAndResurveyKeepsIt() {
        put(8, 64, 9, 8, 64, 9, Blocks.GLOWSTONE);
        CoverChunk chunk = survey();
        int lit = top(8, 8), dark = top(1, 1);
        assertNotEquals(0, chunk.flags[lit] & CoverChunk.LIT);
        assertEquals(0, chunk.flags[dark] & CoverChunk.LIT);

        // Gives both columns the same starting depth, so one update interval at full snow must
        // melt the lit column to 0 and deepen the dark one.
        chunk.depth[lit] = chunk.depth[dark] = 0.2f;
        chunk.packed[dark] = 0.5f;
        SnowConditions snowing = new SnowConditions();
        snowing.snow = snowing.accumulation = 1;
        new SnowCover().update(chunk, snowing, 0, 0, SnowCover.INTERVAL);
        assertEquals(0f, chunk.depth[lit]);
        assertTrue(chunk.depth[dark] > 0.2f);

        float depth = chunk.depth[dark];
        // Invalidating and resurveying rebuilds the geometry, but the checks below show depth and
        // packing in the same column are carried over.
        chunk.invalidateSurvey();
        assertFalse(chunk.surveyed());
        new CoverSurvey().survey(level, chunk, (l, p) -> true);
        assertEquals(depth, chunk.depth[dark], 1e-6f);
        assertEquals(0.5f, chunk.packed[dark], 0.01f);
    }

    @Test
    void leeFallsWithDistanceAndRisesWithHeight() {
        assertTrue(CoverSurvey.leeStrength(2, 1) > 0.6f);
        assertTrue(CoverSurvey.leeStrength(3, 2) > 0.6f);
        assertTrue(CoverSurvey.leeStrength(0.5f, 8) < 0.15f);
        // The first argument is height and the second is distance. A 1-block obstacle gives no lee
        // 10 blocks away, and zero height gives none at any distance.
        assertEquals(0f, CoverSurvey.leeStrength(1, 10));
        assertEquals(0f, CoverSurvey.leeStrength(0, 1));
        for (int d = 1; d < 10; d++) assertTrue(CoverSurvey.leeStrength(2, d + 1) < CoverSurvey.leeStrength(2, d));
        for (float h = 0.5f; h < 6; h += 0.5f)
            assertTrue(CoverSurvey.leeStrength(h + 0.5f, 3) > CoverSurvey.leeStrength(h, 3));
    }

    /** Job C3: through prepare and tick, snow builds up in a cold chunk while it snows and melts in a warm one. */
    @Test
    void snowBuildsWhereColdAndMeltsWhereWarm() {
        // Only chunks up to x 15 become cold, so chunk 1 (x 16 to 31) keeps the default biome and
        // stays warm.
        store.fillBiome(-32, -32, 15, 47, Holder.direct(new Biome(true, -0.5f)));
        SnowSettings settings = new SnowSettings();
        settings.nearFlakes = settings.farFlakes = settings.streamFlakes = settings.powderGrains = settings.clouds = 64;
        SnowConditions weather = new SnowConditions();
        weather.snow = weather.accumulation = 1;
        SnowSimulation simulation = new SnowSimulation(settings, weather);
        CoverChunk cold = new CoverChunk(0, 0), warm = new CoverChunk(1, 0);
        for (CoverChunk chunk : new CoverChunk[] {cold, warm}) {
            simulation.cover().put(chunk);
            // Preparing a chunk surveys it and seeds snow only where it is cold, as the warm depth
            // of 0 shows.
            simulation.prepare(level, chunk);
        }
        int e = top(8, 8);
        assertNotEquals(0, cold.flags[e] & CoverChunk.COLD);
        assertEquals(0, warm.flags[e] & CoverChunk.COLD);
        assertEquals(0f, warm.depth[e], "seeding lays snow only where it is cold");
        float seeded = cold.depth[e];
        assertTrue(seeded > 0.1f);
        // Warm snow is set by hand so that 200 simulation ticks can show it melting below 0.09.
        warm.depth[e] = 0.1f;
        for (int t = 0; t < 200; t++) simulation.tick(level, 16, 70, 8);
        assertTrue(cold.depth[e] > seeded + 0.001f, "cold " + cold.depth[e]);
        assertTrue(warm.depth[e] < 0.09f, "warm " + warm.depth[e]);
    }
}
