// Stand-in for Minecraft's RandomSource (net.minecraft.util): only the members Hoarfrost and the host use.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandomSource(new Random()); }
    static RandomSource create(long seed) { return new JavaRandomSource(new Random(seed)); }

    int nextInt(int bound);
    float nextFloat();

    default int nextInt(int origin, int bound) { return origin >= bound ? origin : origin + nextInt(bound - origin); }
}

/** A linear congruential source as vanilla's LegacyRandomSource (java.util.Random's generator). */
final class JavaRandomSource implements RandomSource {
    private final Random random;

    JavaRandomSource(Random random) { this.random = random; }

    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public float nextFloat() { return random.nextFloat(); }
}
