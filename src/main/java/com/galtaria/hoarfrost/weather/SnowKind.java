/*
 * Lists the snow weather kinds, each a fixed bundle of float parameters for particles, wind,
 * visibility, clouds, accumulation and sound. Each constant is built with a small fluent Builder,
 * and the constructor copies its values into public final fields. Kinds are named by a lowercase
 * id, which is used for saving and for translation keys, and they can be looked up by id or by
 * ordinal, with null for no match.
 */
package com.galtaria.hoarfrost.weather;

import java.util.Locale;

public enum SnowKind {
    /**
     * Any Builder setter that is left out keeps its fields at 0, so every constant calls all
     * twelve setters to spell out each value.
     */
    LIGHT_SNOW(new Builder().density(0.16f).size(1.3f, 2.6f).shapes(0.45f, 0f, 0f).fall(0.036f).flutter(0.02f).wind(0.018f, 0.15f, 0.35f).visibility(240f).clouds(0f).stream(0f).accumulation(0.3f).hush(0.6f).sound(0f, 0f, 0f, 0f, 0f)),
    SNOW(new Builder().density(0.4f).size(1.5f, 3f).shapes(0.2f, 0.1f, 0f).fall(0.046f).flutter(0.02f).wind(0.055f, 0.3f, 0.45f).visibility(140f).clouds(0.05f).stream(0f).accumulation(1f).hush(0.75f).sound(0.14f, 0f, 0f, 0f, 0f)),
    HEAVY_SNOW(new Builder().density(0.78f).size(1.7f, 3.4f).shapes(0.1f, 0.25f, 0f).fall(0.052f).flutter(0.018f).wind(0.095f, 0.4f, 0.5f).visibility(48f).clouds(0.4f).stream(0.25f).accumulation(1.9f).hush(0.85f).sound(0.22f, 0.1f, 0f, 0f, 0.15f)),
    HEAVY_LARGE_FLAKES(new Builder().density(0.6f).size(3.2f, 7f).shapes(0.1f, 0.75f, 0f).fall(0.034f).flutter(0.03f).wind(0.03f, 0.2f, 0.3f).visibility(56f).clouds(0.15f).stream(0f).accumulation(2.3f).hush(1f).sound(0.07f, 0f, 0f, 0f, 0f)),
    LIGHT_BLIZZARD(new Builder().density(0.62f).size(1.1f, 2.2f).shapes(0f, 0.05f, 0.35f).fall(0.065f).flutter(0.012f).wind(0.32f, 0.65f, 0.7f).visibility(42f).clouds(0.75f).stream(0.55f).accumulation(1.2f).hush(0.3f).sound(0.15f, 0.45f, 0.1f, 0f, 0.5f)),
    BLIZZARD(new Builder().density(0.85f).size(1f, 2f).shapes(0f, 0f, 0.5f).fall(0.075f).flutter(0.01f).wind(0.55f, 0.8f, 0.85f).visibility(20f).clouds(1f).stream(0.85f).accumulation(1.5f).hush(0.15f).sound(0.05f, 0.3f, 0.7f, 0.25f, 0.8f)),
    HEAVY_BLIZZARD(new Builder().density(1f).size(0.9f, 1.9f).shapes(0f, 0f, 0.6f).fall(0.085f).flutter(0.008f).wind(0.85f, 1f, 1f).visibility(9f).clouds(1f).stream(1f).accumulation(1.7f).hush(0.05f).sound(0f, 0.2f, 0.95f, 0.5f, 1f));

    /**
     * Cached once because values() returns a fresh array on each call; byOrdinal and byId read
     * from it.
     */
    private static final SnowKind[] VALUES = values();

    /**
     * Read-only parameters shared by every user of the constant; units are not fixed here, except
     * visibility, which the builder takes as a block count.
     */
    public final float density;
    public final float sizeMin;
    public final float sizeMax;
    public final float crystals;
    public final float clumps;
    public final float grains;
    public final float fallSpeed;
    public final float flutter;
    public final float wind;
    public final float gustiness;
    public final float turbulence;
    public final float visibility;
    public final float stream;
    public final float clouds;
    public final float accumulation;
    public final float hush;
    public final float breeze;
    public final float windSound;
    public final float storm;
    public final float howl;
    public final float gusts;

    SnowKind(Builder builder) {
        density = builder.density;
        sizeMin = builder.sizeMin;
        sizeMax = builder.sizeMax;
        crystals = builder.crystals;
        clumps = builder.clumps;
        grains = builder.grains;
        fallSpeed = builder.fallSpeed;
        flutter = builder.flutter;
        wind = builder.wind;
        gustiness = builder.gustiness;
        turbulence = builder.turbulence;
        visibility = builder.visibility;
        stream = builder.stream;
        clouds = builder.clouds;
        accumulation = builder.accumulation;
        hush = builder.hush;
        breeze = builder.breeze;
        windSound = builder.windSound;
        storm = builder.storm;
        howl = builder.howl;
        gusts = builder.gusts;
    }

    /**
     * Lowercase constant name, so HEAVY_LARGE_FLAKES gives heavy_large_flakes; Locale.ROOT keeps
     * the result the same whatever the default locale is.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "hoarfrost.snow_kind." + id();
    }

    /**
     * True only for LIGHT_BLIZZARD, BLIZZARD and HEAVY_BLIZZARD.
     */
    public boolean blizzard() {
        return this == LIGHT_BLIZZARD || this == BLIZZARD || this == HEAVY_BLIZZARD;
    }

    /**
     * Returns null for any index outside the array, including the -1 that SnowData uses for no
     * override.
     */
    public static SnowKind byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
    }

    /**
     * Linear scan over all kinds; a null or unknown id matches none and yields null.
     */
    public static SnowKind byId(String id) {
        for (SnowKind kind : VALUES) {
            if (kind.id().equals(id)) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Mutable holder used only while the constants are built; each setter writes its fields and
     * returns the same builder for chaining.
     */
    private static final class Builder {
        float density;
        float sizeMin, sizeMax;
        float crystals, clumps, grains;
        float fallSpeed;
        float flutter;
        float wind, gustiness, turbulence;
        float visibility;
        float stream, clouds, accumulation;
        float hush;
        float breeze, windSound, storm, howl, gusts;

        Builder density(float value) {
            density = value;
            return this;
        }

        Builder size(float min, float max) {
            sizeMin = min;
            sizeMax = max;
            return this;
        }

        /**
         * Shares are stored as given and need not sum to one; LIGHT_SNOW sets 0.45, 0, 0.
         */
        Builder shapes(float crystalShare, float clumpShare, float grainShare) {
            crystals = crystalShare;
            clumps = clumpShare;
            grains = grainShare;
            return this;
        }

        Builder fall(float value) {
            fallSpeed = value;
            return this;
        }

        Builder flutter(float value) {
            flutter = value;
            return this;
        }

        /**
         * Sets the base wind speed plus gust and eddy strength, stored as wind, gustiness and
         * turbulence.
         */
        Builder wind(float speed, float gusts, float eddies) {
            wind = speed;
            gustiness = gusts;
            turbulence = eddies;
            return this;
        }

        Builder visibility(float blocks) {
            visibility = blocks;
            return this;
        }

        Builder stream(float value) {
            stream = value;
            return this;
        }

        Builder clouds(float value) {
            clouds = value;
            return this;
        }

        Builder accumulation(float value) {
            accumulation = value;
            return this;
        }

        Builder hush(float value) {
            hush = value;
            return this;
        }

        /**
         * The five sound values map in order to breeze, windSound, storm, howl and gusts;
         * HEAVY_BLIZZARD gives 0, 0.2, 0.95, 0.5, 1.
         */
        Builder sound(float breezeGain, float windGain, float stormGain, float howlGain, float gustRate) {
            breeze = breezeGain;
            windSound = windGain;
            storm = stormGain;
            howl = howlGain;
            gusts = gustRate;
            return this;
        }
    }
}
