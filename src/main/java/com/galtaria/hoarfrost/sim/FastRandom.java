package com.galtaria.hoarfrost.sim;

/**
 * A small, fast generator (xorshift64*) for the simulation's many draws per tick, cheaper than a
 * shared Random and never contended.
 */
public final class FastRandom {
    private long state;

    public FastRandom(long seed) {
        // Zero is the one state xorshift never leaves.
        state = seed == 0 ? 0x9E3779B97F4A7C15L : seed;
    }

    /** Uniform in [0, 1). */
    public float next() {
        state ^= state >>> 12;
        state ^= state << 25;
        state ^= state >>> 27;
        return ((state * 0x2545F4914F6CDD1DL) >>> 40) * 0x1.0p-24f;
    }

    /** Uniform in [min, max). */
    public float range(float min, float max) {
        return min + (max - min) * next();
    }

    /** Uniform in [-1, 1). */
    public float signed() {
        return next() * 2f - 1f;
    }
}
