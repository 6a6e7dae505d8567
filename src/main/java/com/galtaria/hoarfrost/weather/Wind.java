package com.galtaria.hoarfrost.weather;

/**
 * The wind composition: a slow <em>course turn</em>, a <em>wander swing</em>
 * each way whose amplitude grows with gustiness, and a <em>breath swell</em> on
 * the speed.
 *
 * <p>
 * Pure: time arrives as {@code double}, results are plain {@code float}s.
 */
public final class Wind {
    private static final int COURSE_SEED = 0x5EED_0003;
    private static final int WANDER_SEED = 0x5A0E_0011;
    private static final int SWELL_SEED = 0x5A0E_0012;
    private static final int GUST_SEED = 0x5A0E_0013;

    private Wind() {
    }

    /** The slow course turn: a free-drifting heading. */
    public static float course(double dayTime) {
        // Noise runs 0..1, so the heading spans two full turns, 0..4π radians, drifting on the
        // scale of a 24000-tick day.
        return (float) (Noise.value(dayTime / 24000.0, COURSE_SEED) * 2 * Math.PI * 2);
    }

    /**
     * The intended azimuth: course plus the wander swing, whose amplitude grows
     * with gustiness.
     */
    public static float angle(double dayTime, float gustiness) {
        float wander = (Noise.value(dayTime / 1100.0, WANDER_SEED) - 0.5f) * 2f; // ±1
        float swing = (Noise.value(dayTime / 420.0, SWELL_SEED) - 0.5f) * 2f; // ±1
        // Gustiness 0 swings at most ±0.25 rad, and gustiness 1 at most ±0.65.
        return course(dayTime) + wander * (0.25f + 0.35f * gustiness) + swing * 0.05f * gustiness;
    }

    /** Speed multiplier: a slow swell floor plus a faster breath on gustiness. */
    public static float speed(double dayTime, float base, float gustiness) {
        float swell = Noise.value(dayTime / 1600.0, SWELL_SEED); // 0..1
        float breath = Noise.value(dayTime / 500.0, GUST_SEED); // 0..1
        // With base 1, gustiness 0 gives 0.6..1.25, and gustiness 1 widens this to 0.425..1.425.
        return base * (0.6f + 0.65f * swell + gustiness * 0.35f * (breath - 0.5f));
    }

    /**
     * The two-bell gust factor: one wide noise bell plus one small bell, sampled
     * at column positions offset by the drift. No gustiness returns 1.
     */
    public static float gust(double x, double z, double driftX, double driftZ, float gustiness) {
        if (gustiness <= 0f)
            return 1f;
        // Sampling at positions minus the drift makes the gust pattern travel with it.
        double ax = x - driftX, az = z - driftZ;
        float wide = Noise.value(ax / 48.0, az / 48.0, GUST_SEED) - 0.5f;
        float churn = Noise.value(ax / 22.0, az / 22.0, GUST_SEED + 1) - 0.5f;
        float factor = 1f + 0.85f * gustiness * (wide * 2.2f + churn * 0.55f);
        // Gustiness 1 with both bells at -0.5 gives -0.17, which is clamped to 0.12, so the factor
        // never reaches zero.
        return Math.clamp(factor, 0.12f, 2.4f);
    }

}
