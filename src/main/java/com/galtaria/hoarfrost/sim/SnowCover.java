/*
 * Holds per-chunk snow cover in a map keyed by packed chunk coordinates and runs its whole life
 * cycle: seeding a new chunk, periodic accumulation and melt, footsteps that dent and pack it,
 * blasts that strip it, and edits when the ground or climate under it changes. Each chunk keeps
 * 512 slots, two stacked surfaces per block column, indexed as surface * 256 + column, and a NaN
 * base marks an empty slot. Only surveyed chunks are simulated or queried, and every point query
 * first finds the surface under it with surfaceBelow before reading depth or packing. Results go
 * back to the chunk through touched, addChange and the dent calls.
 */
package com.galtaria.hoarfrost.sim;

import com.galtaria.hoarfrost.weather.Noise;
import com.galtaria.hoarfrost.weather.SnowConditions;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * Snow cover per chunk, keyed by chunk position.
 */
public final class SnowCover {

    /** Depth scale of a drift's capacity at a deposition of one. */
    public static final float OPEN_DEPTH = 0.32f;

    /** Depth laid per tick at full accumulation and snow intensity. */
    public static final float RATE = 0.00003f;

    /** Depth melted per tick on columns that aren't cold. */
    private static final float MELT = RATE * 2.0f;

    /** Scheduled ticks between passes over one chunk. */
    public static final int INTERVAL = 20;

    /** Fraction of a column's capacity that seeding lays down. */
    private static final float SEED_SHARE = 0.6f;

    /** Salt for the ragged blast rim. */
    private static final int BLAST_SEED = 27418;

    /**
     * Keyed by ChunkPos.asLong of the chunk's own x and z, so put replaces any chunk already
     * stored at that position.
     */
    private final Long2ObjectOpenHashMap<CoverChunk> chunks = new Long2ObjectOpenHashMap<>();

    /**
     * Counts tick calls; floorMod in tick keeps each chunk's phase in 0 to INTERVAL - 1 even when
     * coordinates or this counter are negative.
     */
    private int tick;

    public Collection<CoverChunk> chunks() {
        return chunks.values();
    }

    public CoverChunk chunk(int cx, int cz) {
        return chunks.get(ChunkPos.asLong(cx, cz));
    }

    public CoverChunk chunkAt(int x, int z) {
        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1
        // rather than 0.
        return chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
    }

    public void put(CoverChunk chunk) {
        chunks.put(ChunkPos.asLong(chunk.x, chunk.z), chunk);
    }

    public CoverChunk remove(int cx, int cz) {
        return chunks.remove(ChunkPos.asLong(cx, cz));
    }

    /** Depth a drift of the given deposition can reach. */
    public static float capacity(float deposition) {
        // Example: deposition 1 gives 0.32, deposition 3.5 or more gives about 0.32 × 2.9 = 0.93,
        // and zero or negative deposition gives zero capacity.
        return OPEN_DEPTH * (float)Math.pow(Math.clamp(deposition, 0.0f, 3.5f), 0.85);
    }

    /** Fill this chunk's cold, non-summer ground from what it would gather in calm weather. */
    public void seed(CoverChunk chunk, boolean lay) {
        if (lay) {
            // When lay is false no depth is written, yet the chunk is still marked seeded and
            // touched below.
            for (int i = 0; i < CoverChunk.ENTRIES; i++) {
                byte k = chunk.flags[i];
                // Skips empty slots, columns without the cold bit 4, and columns with bit 8, which
                // update always forces to zero.
                if (Float.isNaN(chunk.base[i]) || (k & CoverChunk.COLD) == 0 || (k & CoverChunk.LIT) != 0) continue;
                // Only raises depth: a calm deposition of 1 gives 0.32 × 0.6 = 0.192, so a column
                // already at 0.25 stays at 0.25.
                chunk.depth[i] = Math.max(chunk.depth[i], capacity(chunk.calm[i]) * SEED_SHARE);
            }
        }
        chunk.seeded = true;
        chunk.touched();
    }

    /**
     * Advance cover one scheduled tick. Each surveyed chunk is updated once every {@link #INTERVAL} ticks, with that
     * many ticks' worth of weather.
     */
    public void tick(SnowConditions weather) {
        tick++;
        // Wind angle and strength are computed once and shared by every chunk updated this tick.
        float angle = (float)Math.atan2(weather.windDirZ, weather.windDirX);
        float windiness = weather.windiness();
        for (CoverChunk chunk : chunks.values()) {
            if (!chunk.surveyed) continue;
            //spread the chunks across the cycle so each one updates once per interval
            if (Math.floorMod(chunk.x * 7 + chunk.z * 13 + tick, INTERVAL) == 0) {
                // Passing INTERVAL as the tick count gives a chunk visited once every 20 ticks the
                // same total fall and melt as one updated every tick. Example: chunk (1, 0) gives
                // 7 + tick, a multiple of 20 at ticks 13, 33, 53.
                update(chunk, weather, angle, windiness, INTERVAL);
            }
        }
    }

    /** One cover pass for one chunk, for {@code ticks} ticks' worth of weather. */
    public void update(CoverChunk chunk, SnowConditions weather, float angle, float windiness, int ticks) {
        // Example: accumulation 1, snow 1 and 20 ticks give 0.00003 × 20 = 0.0006; zero
        // accumulation or snow makes fall zero, leaving cold columns unchanged.
        float fall = RATE * weather.accumulation * weather.snow * ticks;
        float filled = 0.0f;

        for (int i = 0; i < CoverChunk.ENTRIES; i++) {
            if (Float.isNaN(chunk.base[i])) continue;
            byte k = chunk.flags[i];
            float depth = chunk.depth[i];

            // Melt example: a 20-tick pass with snow 0 removes 0.00006 × 20 = 0.0012, doubling to
            // 0.0024 at snow 1, and depth never goes below zero.
            float next = depth;
            // Bit 8 takes precedence over the cold bit and clears the slot on every pass.
            if ((k & CoverChunk.LIT) != 0) {
                next = 0.0f;
            } else if ((k & CoverChunk.COLD) == 0) {
                //not cold: melt, faster while it snows
                next = Math.max(0.0f, depth - MELT * ticks * (1.0f + weather.snow));
            } else if (fall > 0.0f) {
                float deposition = chunk.deposition(i, angle, windiness);
                float capacity = capacity(deposition);
                // At or above capacity nothing is added or removed, so a drift deeper than its
                // deposition allows keeps its excess.
                if (capacity > 0.0f && depth < capacity) {
                    // Example: fall 0.0006, deposition 1, capacity 0.32 and depth 0.16 add 0.0006
                    // × 0.5 = 0.0003, and packing drops by 0.0003 × 14 = 0.0042.
                    float added = fall * deposition * (1.0f - depth / capacity); //thinner as it nears capacity
                    next = depth + added;
                    //fresh snow loosens the packing
                    chunk.packed[i] = Math.max(0.0f, chunk.packed[i] - added * 14.0f);
                    // Largest single addition in the chunk, which sets how fast dents refill
                    // below.
                    filled = Math.max(filled, added);
                }
            }

            if (next != depth) {
                chunk.depth[i] = next;
                // The absolute amount is reported, so melt and growth both count as change.
                chunk.addChange(Math.abs(next - depth));
            }
        }

        //dents fill with fresh snow while it falls, and slowly level out otherwise
        if (chunk.dents > 0) {
            // While snow falls the dent fill follows the largest addition times 1.3, and is zero
            // if every column was already full; in calm weather it is 2e-5 per tick, 0.0004 over a
            // 20-tick pass.
            chunk.fillDents(Math.max(filled * 1.3f, fall > 0.0f ? 0.0f : 2e-5f * ticks));
        }
    }

    /** The slot to stand on for a block column's surface at or beneath {@code feetY}, or -1. */
    public int surfaceBelow(CoverChunk chunk, int column, double feetY) {
        // Holds the surface number 0 or 1, not the slot index; callers add the column themselves.
        int best = -1;
        float bestBase = -Float.MAX_VALUE;
        for (int s = 0; s < CoverChunk.SURFACES; s++) {
            int i = s * CoverChunk.COLUMNS + column;
            float base = chunk.base[i];
            // Accepts a base at most 0.05 above the feet and above feetY - 1.5 - depth, so deeper
            // snow lets a lower surface still count. Example: feet at 64.0 and a base of 62.3 with
            // depth 0.3 give a lower bound of 62.2, so the base is accepted.
            if (Float.isNaN(base) || base > feetY + 0.05 || base <= feetY - 1.5 - chunk.depth[i]) continue;
            // Of two candidates the higher base wins; on an equal base surface 0 is kept.
            if (base > bestBase) {
                bestBase = base;
                best = s;
            }
        }
        return best;
    }

    /** Snow thickness under a point. */
    public float depthAt(double x, double y, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        CoverChunk chunk = chunkAt(bx, bz);
        // Absent or unsurveyed chunks, and points with no surface beneath, read as zero depth.
        if (chunk == null || !chunk.surveyed) return 0.0f;
        int column = CoverChunk.index(bx, bz);
        int s = surfaceBelow(chunk, column, y);
        return s < 0 ? 0.0f : chunk.depth[s * CoverChunk.COLUMNS + column];
    }

    /** Snow packing under a point, 0 soft to 1 fully packed. */
    public float packedAt(double x, double y, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        CoverChunk chunk = chunkAt(bx, bz);
        if (chunk == null || !chunk.surveyed) return 0.0f;
        int column = CoverChunk.index(bx, bz);
        int s = surfaceBelow(chunk, column, y);
        return s < 0 ? 0.0f : chunk.packed[s * CoverChunk.COLUMNS + column];
    }

    /** Total snow depth held in all chunks. */
    public float total() {
        // Float sum over every slot of every chunk, empty slots included.
        float sum = 0.0f;
        for (CoverChunk chunk : chunks.values()) {
            for (int i = 0; i < CoverChunk.ENTRIES; i++) sum += chunk.depth[i];
        }
        return sum;
    }

    /** What a step met: the footing and the snow depth under it. */
    public record Step(Footing footing, float depth) {
        /**
         * Shared result for steps that leave no mark: soft footing with zero depth.
         */
        public static final Step NONE = new Step(Footing.SOFT, 0.0f);
    }

    /**
     * A step leaves a dent in the snow under it and packs the column.
     *
     * @param stretch how far the dent is dragged along the step direction; only kept on ice
     * @return the footing and depth stepped on, or {@link Step#NONE}
     */
    public Step step(BlockGetter level, double x, double y, double z, float dirX, float dirZ, float stretch,
                     float radius, float weight) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        CoverChunk chunk = chunkAt(bx, bz);
        if (chunk == null || !chunk.surveyed) return Step.NONE;
        int column = CoverChunk.index(bx, bz);
        int s = surfaceBelow(chunk, column, y);
        if (s < 0) return Step.NONE;
        int i = s * CoverChunk.COLUMNS + column;
        float depth = chunk.depth[i];
        // Columns under 0.012 deep or with bit 2 set take no dent and no packing.
        if (depth < 0.012f || (chunk.flags[i] & CoverChunk.CAP) != 0) return Step.NONE;
        Footing footing = Footing.at(level, bx, chunk.base[i], bz, depth);
        // Drag along the step direction is reset to 1 unless the footing is ice.
        if (footing != Footing.ICE) stretch = 1.0f;
        chunk.addDent((float)x, (float)z, s, radius, footing.press(depth, weight), dirX, dirZ, stretch, footing);
        //treading a column packs it further
        chunk.packed[i] = Math.min(1.0f, chunk.packed[i] + footing.packing * weight);
        return new Step(footing, depth);
    }

    /** Snow a blast tore loose: where it was and how much. */
    public record Blown(double x, double y, double z, float amount) {}

    /**
     * An explosion removes snow around it, most at the centre.
     *
     * @return what was thrown
     */
    public List<Blown> blast(double x, double y, double z, float radius, float strength) {
        List<Blown> blown = new ArrayList<>();
        // Scans a square of 2 × reach + 1 columns per side around the block holding the centre,
        // checking both surfaces of each.
        int reach = Mth.ceil(radius);
        for (int bz = Mth.floor(z) - reach; bz <= Mth.floor(z) + reach; bz++) {
            for (int bx = Mth.floor(x) - reach; bx <= Mth.floor(x) + reach; bx++) {
                CoverChunk chunk = chunkAt(bx, bz);
                if (chunk == null || !chunk.surveyed) continue;
                int column = CoverChunk.index(bx, bz);
                for (int s = 0; s < CoverChunk.SURFACES; s++) {
                    int i = s * CoverChunk.COLUMNS + column;
                    float base = chunk.base[i];
                    // Empty slots and columns holding 0.002 or less are skipped.
                    if (Float.isNaN(base) || chunk.depth[i] <= 0.002f) continue;
                    double dx = bx + 0.5 - x, dy = base - y, dz = bz + 0.5 - z;
                    //vertical distance counts more than horizontal
                    double dist = Math.sqrt(dx * dx + dy * dy * 1.5 + dz * dz);
                    //noise makes the rim ragged instead of a clean ring
                    float r = radius * (0.75f + 0.5f * Noise.unit(bx, bz, BLAST_SEED));
                    // Each column gets its own rim radius, 0.75 × radius plus half the noise value
                    // times radius; columns at or beyond it are left alone.
                    if (dist >= r) continue;
                    // t runs from 1 at the centre to 0 at the rim; smoothstep keeps t = 0.5 at
                    // 0.5, so strength 1 throws 0.7 of the depth there, and share is capped at the
                    // whole depth.
                    float t = (float)(1.0 - dist / r);
                    //smooth falloff toward the rim
                    float share = Math.min(1.0f, strength * t * t * (3f - 2f * t) * 1.4f);
                    float thrown = chunk.depth[i] * share;
                    // Throws of 0.0005 or less change nothing and are not reported.
                    if (thrown <= 0.0005f) continue;
                    chunk.depth[i] -= thrown;
                    // Packing falls by the same share as depth, so a column whose snow is all
                    // thrown ends with zero packing.
                    chunk.packed[i] *= 1.0f - share;
                    chunk.touched();
                    // The reported height is the top of the snow that remains, at the column
                    // centre.
                    blown.add(new Blown(bx + 0.5, base + chunk.depth[i], bz + 0.5, thrown));
                }
            }
        }
        return blown;
    }

    /**
     * Refresh a chunk's cold flags and block light from the live world. {@code cold} is tested at each column's
     * surface block.
     */
    public void refreshClimate(Level level, CoverChunk chunk, BiPredicate<Level, BlockPos> cold) {
        // One mutable position is reused for every slot.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int i = 0; i < CoverChunk.ENTRIES; i++) {
            float base = chunk.base[i];
            if (Float.isNaN(base)) continue;
            // Decodes the slot: the low 4 bits are x within the chunk, the next 4 bits of the
            // column are z, and i / 256 is the surface.
            int ox = i & 15, oz = (i % CoverChunk.COLUMNS) >> 4;
            // The 0.02 nudge makes a base a hair below a whole number resolve to that block, so
            // 63.99 reads block 64.
            pos.set(chunk.x * 16 + ox, Mth.floor(base + 0.02f), chunk.z * 16 + oz);
            chunk.setCold(i, cold.test(level, pos));
            changed |= chunk.setLight(i, level.getBrightness(LightLayer.BLOCK, pos));
        }
        // Only a reported light change marks the chunk touched; cold flags are written either way.
        if (changed) chunk.touched();
    }

    /**
     * A column's surface moved to {@code newBase}. The nearest surface follows it, keeping its snow top unless the
     * surface was dug down.
     */
    public boolean snowLayerChanged(int x, int z, float newBase) {
        CoverChunk chunk = chunkAt(x, z);
        if (chunk == null || !chunk.surveyed) return false;
        int column = CoverChunk.index(x, z);
        //the surface whose base is closest to the new one
        int best = -1;
        // Candidates must lie strictly within 1.01 blocks of the new base, so a change farther
        // than that from both surfaces is ignored.
        float bestDist = 1.01f;
        for (int s = 0; s < CoverChunk.SURFACES; s++) {
            int i = s * CoverChunk.COLUMNS + column;
            float base = chunk.base[i];
            if (Float.isNaN(base)) continue;
            if (Math.abs(base - newBase) < bestDist) {
                bestDist = Math.abs(base - newBase);
                best = i;
            }
        }
        if (best < 0) return false;
        // Holds the old snow top, base plus depth, not a depth.
        float top = chunk.base[best] + chunk.depth[best];
        // Example: base 64 with depth 0.3 has top 64.3; a new base of 64.125 keeps that top and
        // leaves depth 0.175, while a new base of 63.5 counts as dug and clears the slot.
        boolean dug = newBase < chunk.base[best] - 0.01f;
        chunk.base[best] = newBase;
        chunk.depth[best] = dug ? 0.0f : Math.max(0.0f, top - newBase);
        chunk.touched();
        return true;
    }

    /**
     * A block changed under the cover. Every chunk within a 12-block margin of it is marked for a new survey.
     */
    public void blockChanged(int x, int z) {
        // The shifts floor the margin bounds to chunk coordinates, so x = 5 covers chunks -1 to 1;
        // only chunks already in the map are marked.
        for (int cx = (x - 12) >> 4; cx <= (x + 12) >> 4; cx++) {
            for (int cz = (z - 12) >> 4; cz <= (z + 12) >> 4; cz++) {
                CoverChunk chunk = chunk(cx, cz);
                if (chunk != null) chunk.invalidateSurvey();
            }
        }
    }
}
