/*
 * Decides the weather for fixed 6000-tick windows purely from the window number through salted
 * noise, so the same game time always gives the same choice. naturalKind picks a snow kind, either
 * from a blizzard table during thunderstorms or by weights that seasonWeights can reshape for the
 * season. fairKind and fairLevel give the kind and strength of clear-weather snow, easing between
 * windows.
 */
package com.galtaria.hoarfrost.weather;

/**
 * Picks the snow kind for each time window from the game clock.
 */
public final class SnowSchedule {

    private SnowSchedule() {}

    /** Length of one weather window in ticks. */
    public static final int WINDOW = 6000; //5 real minutes at 20 ticks/second

    /**
     * Distinct salts give the kind, storm and fair draws their own noise value for the same
     * window.
     */
    private static final int KIND_SEED = 0x5A0E0001;
    private static final int STORM_SEED = 0x5A0E0002;
    private static final int FAIR_SEED = 0x5A0E0004;

    /** Ticks at the start of a window over which the fair level eases in from the previous one. */
    private static final int FAIR_EASE = WINDOW / 5;
    /**
     * Share of non-clear fair draws that become LIGHT_SNOW; the rest become SNOW.
     */
    private static final float FAIR_LIGHT = 0.8f;

    /**
     * Indexed in step with the weights arrays.
     */
    private static final SnowKind[] KINDS = SnowKind.values();

    /**
     * The snow kind for a window, derived from a seed and the clock only.
     *
     * <p>Thunderstorms draw from their own blizzard table when enabled; otherwise the weights pick the kind.
     */
    public static SnowKind naturalKind(long gameTime, boolean thundering, boolean thunderBlizzards, int[] weights) {
        // floorDiv keeps negative times in the right window, so time -1 is window -1.
        long window = Math.floorDiv(gameTime, WINDOW);
        if (thundering && thunderBlizzards) {
            float u = Noise.unit(window, STORM_SEED);
            return u < 0.30f ? SnowKind.LIGHT_BLIZZARD : (u < 0.80f ? SnowKind.BLIZZARD : SnowKind.HEAVY_BLIZZARD);
        }
        int total = 0;
        // Negative weights count as zero, and weights past the last kind are ignored.
        for (int i = 0; i < KINDS.length && i < weights.length; i++) total += Math.max(0, weights[i]);
        if (total <= 0) return SnowKind.SNOW;
        // Example: weights {1, 3} give total 4; a pick of 2.5 falls to 1.5, then -1.5, choosing
        // the second kind. SNOW is returned if rounding leaves pick at or above zero.
        float pick = Noise.unit(window, KIND_SEED) * total;
        for (int i = 0; i < KINDS.length && i < weights.length; i++) {
            pick -= Math.max(0, weights[i]);
            if (pick < 0.0f) return KINDS[i];
        }
        return SnowKind.SNOW;
    }

    /** The clear-weather kind for a window, or null for a clear spell. */
    public static SnowKind fairKind(long gameTime, int clear) {
        return fairKind(Math.floorDiv(gameTime, WINDOW), clear / 100.0f);
    }

    /**
     * The clear-weather strength, eased from the previous window's at the start of each window.
     */
    public static float fairLevel(long gameTime, int clear) {
        float clearFraction = clear / 100.0f;
        long window = Math.floorDiv(gameTime, WINDOW);
        float current = fairStrength(window, clearFraction);
        long into = gameTime - window * (long)WINDOW;
        if (into >= FAIR_EASE) return current;
        // Smoothstep over the first 1200 ticks: 600 ticks in gives t = 0.5 and the midpoint of the
        // two strengths.
        float t = into / (float)FAIR_EASE;
        t = t * t * (3.0f - 2.0f * t);
        float previous = fairStrength(window - 1, clearFraction);
        return previous + (current - previous) * t;
    }

    private static SnowKind fairKind(long window, float clear) {
        float u = Noise.unit(window, FAIR_SEED);
        // Example: clear 0.5 makes draws below 0.5 clear, 0.5 up to 0.9 LIGHT_SNOW and the rest
        // SNOW.
        if (u < clear) return null;
        return (u - clear) < (1.0f - clear) * FAIR_LIGHT ? SnowKind.LIGHT_SNOW : SnowKind.SNOW;
    }

    private static float fairStrength(long window, float clear) {
        SnowKind kind = fairKind(window, clear);
        if (kind == null) return 0.0f;
        // A second draw with the next salt adds 0.4 times its value on top of 0.55 for SNOW or
        // 0.45 for light snow; a clear spell is 0.
        return (kind == SnowKind.SNOW ? 0.55f : 0.45f) + 0.4f * Noise.unit(window, FAIR_SEED + 1);
    }

    /**
     * Weights shaped by how deep in winter it is, 0 to 1; a negative value leaves them as they are. The result is
     * scaled by four before rounding.
     */
    public static int[] seasonWeights(int[] weights, float winter) {
        // In this case the caller's own array is returned, not a copy.
        if (winter < 0.0f) return weights;
        int[] shaped = weights.clone();
        float mildness = 1.0f - winter;
        for (int i = 0; i < shaped.length && i < KINDS.length; i++) {
            float factor = switch (KINDS[i]) {
                //light snow grows more likely away from winter
                case LIGHT_SNOW -> 1.0f + 1.5f * mildness;
                case SNOW -> 1.0f;
                //heavy snow: half outside winter, up to 1.4 in deep winter
                case HEAVY_SNOW, HEAVY_LARGE_FLAKES -> 0.5f + 0.9f * winter;
                //blizzards keep a small share outside winter and grow with it
                case LIGHT_BLIZZARD -> 0.3f + winter;
                case BLIZZARD, HEAVY_BLIZZARD -> 0.15f + 1.2f * winter;
            };
            // Example: a blizzard weight of 10 gives 10 × 0.15 × 4 = 6 outside winter and 10 ×
            // 1.35 × 4 = 54 in deep winter; winter is not clamped above 1.
            shaped[i] = Math.round(weights[i] * factor * 4.0f);
        }
        return shaped;
    }
}
