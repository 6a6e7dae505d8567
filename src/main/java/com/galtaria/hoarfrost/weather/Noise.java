package com.galtaria.hoarfrost.weather;

/**
 * Seeded value noise for the schedule, the wind, gusts, eddies and the blast rim. The values are
 * hashed from the lattice coordinates and the seed alone, so the same input gives the same output
 * on every run and machine.
 */
public final class Noise {
    private Noise() {
    }

    /** Smooth noise in 0..1 along one axis, over unit cells. */
    public static float value(double x, int seed) {
        long x0 = (long) Math.floor(x);
        float tx = fade(x - x0);
        return lerp(tx, unit(x0, seed), unit(x0 + 1, seed));
    }

    /** Smooth noise in 0..1 over the plane, over unit cells. */
    public static float value(double x, double z, int seed) {
        long x0 = (long) Math.floor(x);
        long z0 = (long) Math.floor(z);
        float tx = fade(x - x0);
        float tz = fade(z - z0);
        return lerp(tz, lerp(tx, hash(x0, 0, z0, seed), hash(x0 + 1, 0, z0, seed)),
                lerp(tx, hash(x0, 0, z0 + 1, seed), hash(x0 + 1, 0, z0 + 1, seed)));
    }

    /** Smooth noise in 0..1 in space, over unit cells. */
    public static float value(double x, double y, double z, int seed) {
        long x0 = (long) Math.floor(x);
        long y0 = (long) Math.floor(y);
        long z0 = (long) Math.floor(z);
        float tx = fade(x - x0);
        float ty = fade(y - y0);
        float tz = fade(z - z0);
        float low = lerp(tz, lerp(tx, hash(x0, y0, z0, seed), hash(x0 + 1, y0, z0, seed)),
                lerp(tx, hash(x0, y0, z0 + 1, seed), hash(x0 + 1, y0, z0 + 1, seed)));
        float high = lerp(tz, lerp(tx, hash(x0, y0 + 1, z0, seed), hash(x0 + 1, y0 + 1, z0, seed)),
                lerp(tx, hash(x0, y0 + 1, z0 + 1, seed), hash(x0 + 1, y0 + 1, z0 + 1, seed)));
        return lerp(ty, low, high);
    }

    /** A hashed uniform value in [0, 1) for a whole number. */
    public static float unit(long n, int seed) {
        return toUnit(mix(n * 0x9E3779B97F4A7C15L + seed));
    }

    /** A hashed uniform value in [0, 1) for a whole-number column. */
    public static float unit(int x, int z, int seed) {
        return hash(x, 0, z, seed);
    }

    private static float hash(long x, long y, long z, int seed) {
        return toUnit(mix(mix(mix(x * 0x9E3779B97F4A7C15L + seed) + y) + z));
    }

    /** The finalizer of SplitMix64: every input bit reaches every output bit. */
    private static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** The top 24 bits as a float in [0, 1). */
    private static float toUnit(long h) {
        return (h >>> 40) * 0x1.0p-24f;
    }

    /** Smoothstep, so the noise has no kinks at the cell borders. */
    private static float fade(double t) {
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }
}
