/*
 * Holds one chunk's snow cover as flat parallel arrays indexed by entry, where entry = surface *
 * COLUMNS + column and the column comes from index. A NaN base marks an entry with no surface.
 * Small changes build up in change until they pass a threshold and bump revision, while dirty
 * records any change until takeDirty clears it. Resurveying takes two steps. First
 * invalidateSurvey, or read for saved data, stashes the old bases, tops and packing in carried.
 * Then carryOver moves that snow onto the new bases once they are set.
 */
package com.galtaria.hoarfrost.sim;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One chunk's snow cover: per local column two surfaces (0 top, 1 under an
 * overhang), each with base height, snow depth, packing, flags and light,
 * plus the dents stepped into it.
 */
public final class CoverChunk {
    /**
     * In every per-entry array the TOP entries come first, followed by the UNDER entries.
     */
    public static final int SURFACES = 2, TOP = 0, UNDER = 1;
    public static final int COLUMNS = 16 * 16;
    /**
     * 256 columns times 2 surfaces gives 512 entries.
     */
    public static final int ENTRIES = COLUMNS * SURFACES;
    /**
     * DIRECTIONS is the number of octant bytes per entry in windy, and MAX_DENTS is the capacity
     * of every dent array.
     */
    public static final int DIRECTIONS = 8, MAX_DENTS = 96;

    /**
     * Bit flags kept per entry in flags; setCold sets and clears COLD, and setLight sets and
     * clears LIT.
     */
    public static final byte LEAVES = 0b0001;
    public static final byte CAP = 0b0010;
    public static final byte COLD = 0b0100;
    /** Set where block light is 11 or more; the snow there is cleared. */
    public static final byte LIT = 0b1000;

    /** Largest base shift over which old snow is carried onto a new surface. */
    private static final float CARRY_STEP = 0.3F;
    /**
     * write always puts this byte first, and read rejects data whose first byte differs.
     */
    private static final int DATA_VERSION = 1;

    public final int x, z;

    /**
     * Base height of each entry's surface, NaN where the entry has none; depth and packed describe
     * the snow lying on it.
     */
    final float[] base = new float[ENTRIES];
    final float[] depth = new float[ENTRIES];
    final float[] packed = new float[ENTRIES];
    final byte[] flags = new byte[ENTRIES];

    /** Deposition in still air, and per wind octant in 1/64 units;
     *  {@link #deposition} blends between them. */
    final float[] calm = new float[ENTRIES];
    /**
     * windy is read unsigned, so the byte 255 stands for 255/64, about 3.98.
     */
    final byte[] windy = new byte[ENTRIES * DIRECTIONS];
    /** Four values per entry, in sixteenths of a block. */
    final byte[] capBox = new byte[ENTRIES * 4];

    /**
     * setLight keeps block light in bits 4-7 and leaves the other bits as they were.
     */
    final int[] light = new int[ENTRIES];

    /** Stored dents, most recent last; the oldest is dropped when full. */
    final float[] dentX = new float[MAX_DENTS], dentZ = new float[MAX_DENTS],
            dentRadius = new float[MAX_DENTS], dentDepth = new float[MAX_DENTS];
    final byte[] dentSurface = new byte[MAX_DENTS];

    /** Direction and stretch of each footprint. */
    final float[] dentDirX = new float[MAX_DENTS], dentDirZ = new float[MAX_DENTS],
            dentStretch = new float[MAX_DENTS];
    /** Footing of each dent, by ordinal. */
    final byte[] dentFooting = new byte[MAX_DENTS];
    /**
     * Number of valid dents; slots from dents up to MAX_DENTS hold stale values.
     */
    int dents;

    /**
     * invalidateSurvey does nothing unless this is true, and it clears the flag.
     */
    boolean surveyed;
    /** Set when the chunk was read from saved data. */
    boolean seeded;
    /** Bumped whenever the surface changes enough to rebuild. */
    int revision;
    /** Change gathered since the last revision bump. */
    private float change;
    /** Set on any change; cleared by {@link #takeDirty}. */
    private boolean dirty;

    /** Old bases, tops and packing, moved onto the next survey by {@link #carryOver}. */
    private float[][] carried;

    public CoverChunk(int x, int z) {
        this.x = x;
        this.z = z;
        // All bases start as NaN, so a new chunk has no surfaces and zero depth until bases are
        // filled in.
        Arrays.fill(base, Float.NaN);
    }

    public static int index(int localX, int localZ) {
        // Each coordinate is masked to 0-15, so world coordinates work as well; localX 17 and
        // localZ 2 give (2 << 4) | 1 = 33.
        return ((localZ & 15) << 4) | (localX & 15);
    }

    /**
     * These accessors take a surface, TOP or UNDER, and a column from index, and read entry
     * surface * COLUMNS + column.
     */
    public float base(int surface, int column) {
        return base[surface * COLUMNS + column];
    }

    public float depth(int surface, int column) {
        return depth[surface * COLUMNS + column];
    }

    public float packed(int surface, int column) {
        return packed[surface * COLUMNS + column];
    }

    public byte flags(int surface, int column) {
        return flags[surface * COLUMNS + column];
    }

    public int light(int surface, int column) {
        return light[surface * COLUMNS + column];
    }

    public boolean has(int surface, int column) {
        // An entry exists when its base is not NaN, even if its depth is zero.
        return !Float.isNaN(base[surface * COLUMNS + column]);
    }

    public boolean surveyed() {
        return surveyed;
    }

    public boolean seeded() {
        return seeded;
    }

    public int revision() {
        return revision;
    }

    public int dentCount() {
        return dents;
    }

    /**
     * Dent accessors take an index below dentCount, and dent 0 is the oldest.
     */
    public float dentX(int i) {
        return dentX[i];
    }

    public float dentZ(int i) {
        return dentZ[i];
    }

    public float dentRadius(int i) {
        return dentRadius[i];
    }

    public float dentDepth(int i) {
        return dentDepth[i];
    }

    public int dentSurface(int i) {
        return dentSurface[i];
    }

    public float dentDirX(int i) {
        return dentDirX[i];
    }

    public float dentDirZ(int i) {
        return dentDirZ[i];
    }

    public float dentStretch(int i) {
        return dentStretch[i];
    }

    public Footing dentFooting(int i) {
        // Footing.of clamps the stored ordinal, so any byte still maps to a footing.
        return Footing.of(dentFooting[i]);
    }

    public float capBox(int surface, int column, int k) {
        // k picks one of the four values; the byte is signed, so values read back from -8 to
        // 7.9375 blocks.
        return capBox[(surface * COLUMNS + column) * 4 + k] / 16F;
    }

    /** Blends still-air deposition toward the two wind octants around
     * {@code angle} (radians) by {@code w}. */
    float deposition(int entry, float angle, float w) {
        float c = calm[entry];
        // Near-calm air returns the still-air deposition without reading windy.
        if (w <= 0.001F) return c;
        // The angle maps to a fractional octant; for example pi/2 gives 0.25 * 8 = 2, so a = 2, b
        // = 3 and t = 0.
        float sector = (float) (angle / (Math.PI * 2) * DIRECTIONS);
        // Wraps the sector into [0, DIRECTIONS), so negative angles work: -pi/4 gives -1, and -1 -
        // (-1 * 8) = 7.
        sector -= (float) Math.floor(sector / DIRECTIONS) * DIRECTIONS;
        int a = (int) sector;
        float t = sector - a;
        int b = (a + 1) % DIRECTIONS;
        // Guards the case where float rounding leaves the sector exactly at 8.
        a %= DIRECTIONS;
        float windyA = (windy[entry * DIRECTIONS + a] & 0xFF) / 64F;
        float windyB = (windy[entry * DIRECTIONS + b] & 0xFF) / 64F;
        // Interpolates between octants a and b by t, then moves from calm toward that value by w;
        // with w 0.5 the result is halfway between them.
        return c + ((windyA + (windyB - windyA) * t) - c) * w;
    }

    boolean setCold(int entry, boolean cold) {
        byte before = flags[entry];
        flags[entry] = (byte) (cold ? (before | COLD) : (before & ~COLD));
        // Returns whether the flag actually changed, so callers can skip no-op updates.
        return flags[entry] != before;
    }

    /** Stores block light in bits 4-7 and flags lit entries, clearing their snow. */
    boolean setLight(int entry, int block) {
        int before = light[entry];
        byte flagsBefore = flags[entry];
        // block must be 0-15 to stay within bits 4-7.
        light[entry] = (before & ~(15 << 4)) | (block << 4);
        flags[entry] = (byte) (block >= 11
                ? flagsBefore | LIT
                : flagsBefore & ~LIT);
        // Snow is zeroed whenever the entry ends up LIT, even if it was LIT before.
        if ((flags[entry] & LIT) != 0) depth[entry] = 0;
        // Only a change of light or of the flags counts; zeroing the depth alone does not.
        return light[entry] != before || flags[entry] != flagsBefore;
    }

    void addChange(float amount) {
        change += amount;
        dirty = true;
        // Changes add up across calls: three calls of 0.0025 reach 0.0075 on the third, which
        // passes 0.006, bumps revision once and resets the sum.
        if (change > 0.006F) {
            change = 0;
            revision++;
        }
    }

    /** The surface has changed shape; always bumps the revision. */
    void touched() {
        change = 0;
        dirty = true;
        revision++;
    }

    public boolean takeDirty() {
        // Reads and clears dirty in one step, so each change is reported to only one caller.
        boolean was = dirty;
        dirty = false;
        return was;
    }

    /** Adds a dent, dropping the oldest one when the list is full. */
    void addDent(float x, float z, int surface,
                 float radius, float amount, float dirX, float dirZ, float stretch,
                 Footing footing) {
        // When full, every dent shifts down one slot, which overwrites dent 0, the oldest, and
        // frees the last slot.
        if (dents == MAX_DENTS) {
            for (int i = 1; i < MAX_DENTS; i++)
                keepDent(i, i - 1, dentDepth[i]);
            dents--;
        }
        dentX[dents] = x;
        dentZ[dents] = z;
        dentRadius[dents] = radius;
        dentDepth[dents] = amount;
        dentSurface[dents] = (byte) surface;
        dentDirX[dents] = dirX;
        dentDirZ[dents] = dirZ;
        dentStretch[dents] = stretch;
        // The footing is stored by ordinal, and dentFooting reads it back through Footing.of.
        dentFooting[dents] = (byte) footing.ordinal();
        dents++;
        // A new dent always bumps revision, since it changes the surface shape.
        touched();
    }

    /**
     * A dent is forgotten once it has filled in to almost nothing.
     */
    void fillDents(float amount) {
        int kept = 0;
        // Survivors are packed toward the front in their existing order, so oldest-first order
        // holds; with amount 0.002, depths 0.01 and 0.005 become 0.008 and 0.003, and the second
        // is dropped because it is not above 0.004.
        for (int i = 0; i < dents; i++) {
            float left = dentDepth[i] - amount;
            if (left > 0.004F) {
                keepDent(i, kept, left);
                kept++;
            }
        }
        // Records amount * 2 as change when a dent was dropped, or when a positive amount filled
        // existing dents; with no dents nothing is recorded.
        if (kept != dents || (amount > 0 && dents > 0)) addChange(amount * 2);
        dents = kept;
    }

    private void keepDent(int from, int to, float depth) {
        // Copies every dent field from slot from to slot to and stores the given depth in its
        // place; from and to may be equal.
        dentX[to] = dentX[from];
        dentZ[to] = dentZ[from];
        dentRadius[to] = dentRadius[from];
        dentDepth[to] = depth;
        dentSurface[to] = dentSurface[from];
        dentDirX[to] = dentDirX[from];
        dentDirZ[to] = dentDirZ[from];
        dentStretch[to] = dentStretch[from];
        dentFooting[to] = dentFooting[from];
    }

    /**
     * Marks the chunk for a new survey, keeping the current cover so that
     * {@link #carryOver} can move it onto the new surfaces.
     */
    void invalidateSurvey() {
        // Only the first call after a survey stashes a snapshot, so repeated calls keep that first
        // snapshot.
        if (!surveyed) return;
        surveyed = false;
        float[] tops = new float[ENTRIES];
        for (int e = 0; e < ENTRIES; e++)
            tops[e] = Float.isNaN(base[e]) ? Float.NaN : base[e] + depth[e];
        // Bases and packing are cloned, so later edits to the live arrays leave the snapshot
        // unchanged.
        carried = new float[][] {base.clone(), tops, packed.clone()};
    }

    void carryOver() {
        // Does nothing without a snapshot, and the snapshot is consumed by a single call.
        if (carried == null) return;
        float[] oldBase = carried[0], oldTops = carried[1], oldPacked = carried[2];
        carried = null;
        for (int column = 0; column < COLUMNS; column++) {
            for (int s = 0; s < SURFACES; s++) {
                int e = s * COLUMNS + column;
                // Every entry is cleared first, so an entry without a matching old surface ends up
                // with no snow.
                depth[e] = 0;
                packed[e] = 0;
                if (Float.isNaN(base[e])) continue;
                // Take the nearest old surface of this column within CARRY_STEP
                // that still had snow above the new base.
                float best = Float.MAX_VALUE;
                for (int o = 0; o < SURFACES; o++) {
                    int oe = o * COLUMNS + column;
                    if (Float.isNaN(oldBase[oe]) || Float.isNaN(oldTops[oe])) continue;
                    float distance = Math.abs(oldBase[oe] - base[e]);
                    // Depth is measured from the higher of the old and new base: old base 64, top
                    // 64.5 and new base 64.25 give distance 0.25, within 0.3, and depth 0.25.
                    float carriedDepth = oldTops[oe] - Math.max(oldBase[oe], base[e]);
                    // Either old surface of the column may match, so snow can move between TOP and
                    // UNDER; the strict comparison keeps the first match on a tie.
                    if (distance <= CARRY_STEP && distance < best && carriedDepth > 0) {
                        best = distance;
                        depth[e] = carriedDepth;
                        packed[e] = oldPacked[oe];
                    }
                }
            }
        }
        // Bumps revision, because the cover has been rebuilt on new surfaces.
        touched();
    }

    /** Writes base in sixteenths of a block, depth in thousandths and packing
     * in 1/255; entries without snow are written as {@link Short#MIN_VALUE}. */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(DATA_VERSION);
        for (int e = 0; e < ENTRIES; e++) {
            // An entry with a base but depth of 0.0005 or less is written as empty and comes back
            // with no snow.
            boolean has = !Float.isNaN(base[e]) && depth[e] > 0.0005F;
            // Base is rounded to sixteenths, so 64.53 becomes 1032.48, then 1032, and reads back
            // as 64.5.
            out.writeShort(has ? Math.round(base[e] * 16) : Short.MIN_VALUE);
            if (has) {
                // Depth is capped at 30 blocks; 30000 fits in the short, and read recovers it
                // unsigned with & 0xFFFF.
                out.writeShort(Math.round(Math.min(depth[e], 30) * 1000));
                // Packing in 0-1 maps to 0-255 and is read back unsigned.
                out.writeByte(Math.round(packed[e] * 255));
            }
        }
    }

    /** Returns null for data of another version. */
    public static CoverChunk read(int x, int z, DataInputStream in) throws IOException {
        // Returns after reading only the version byte and leaves the rest of the stream unread.
        if (in.readByte() != DATA_VERSION) return null;
        CoverChunk chunk = new CoverChunk(x, z);
        float[] oldBase = new float[ENTRIES];
        float[] tops = new float[ENTRIES];
        float[] oldPacked = new float[ENTRIES];
        for (int e = 0; e < ENTRIES; e++) {
            short b = in.readShort();
            if (b == Short.MIN_VALUE) {
                oldBase[e] = Float.NaN;
                tops[e] = Float.NaN;
                continue;
            }
            oldBase[e] = b / 16F;
            // Stores the snow top rather than the depth, matching invalidateSurvey's snapshot, so
            // carryOver treats saved data and resurveys the same way.
            tops[e] = oldBase[e] + (in.readShort() & 0xFFFF) / 1000F;
            oldPacked[e] = (in.readByte() & 0xFF) / 255F;
        }
        // The new chunk has no bases yet, so its saved snow shows only once bases are set and
        // carryOver runs.
        chunk.carried = new float[][] {oldBase, tops, oldPacked};
        chunk.seeded = true;
        return chunk;
    }
}
