/*
 * Carries the live weather as public fields: a mixture of flake, motion, visibility and sound
 * values blended toward a SnowKind, plus intensity, wind direction, speed and accumulated drift.
 * blendTo moves only the mixture, interpolating each field toward the kind's values, and never
 * touches intensity or wind. advanceWind recomputes direction and speed from the game time on each
 * call and adds one call's velocity to the drift. gustAt reads the gust field shifted by that
 * drift, so the field moves at a rate set by how often advanceWind is called.
 */
package com.galtaria.hoarfrost.weather;

import org.jetbrains.annotations.Nullable;

/**
 * The live shape of the weather: intensity, wind and the mixture of the current snow kind.
 */
public final class SnowConditions {

    /** Current intensity. */
    public float snow;

    /** Game time the wind was last advanced to. */
    public double time;

    /** Horizontal wind direction, unit length. */
    public float windDirX = 1.0f;
    /**
     * Starts at 0, which with windDirX = 1 gives a unit +X direction before any wind update.
     */
    public float windDirZ;

    /** Live wind speed. */
    public float windSpeed;

    /** Accumulated wind travel, used to move the gust field. */
    public double driftX;
    /**
     * Only ever added to here, never reset; a double keeps more precision as it accumulates.
     */
    public double driftZ;

    /** Flake density. */
    public float density;

    /** Size of the smallest and largest flake. */
    public float sizeMin;

    public float sizeMax;

    /** Crystal share of the mixture. */
    public float crystals;

    /** Clump and grain shares of the mixture. */
    public float clumps;
    public float grains;

    /** Fall speed multiplier. */
    public float fallSpeed;

    /** Flutter amplitude. */
    public float flutter;

    /** Wind strength. */
    public float wind;

    /** How much the wind swells and varies. */
    public float gustiness;

    /** Turbulence amplitude. */
    public float turbulence;

    /** Visibility. */
    public float visibility;

    /** Wind-driven streamer strength. */
    public float stream;

    /** Cloud intensity. */
    public float clouds;

    /** Ground accumulation rate. */
    public float accumulation;

    /** Level of the quiet precipitation sound. */
    public float hush;

    /**
     * Mixed from the kind's breeze value like the other sound levels.
     */
    public float breeze;

    /** Level of the sustained wind sound. */
    public float windSound;

    /** Level of the storm sound. */
    public float storm;

    /** Level of the howling wind sound. */
    public float howl;

    /** Level of the gust sound. */
    public float gusts;

    /**
     * Fields start at zero, so a full blend to SNOW is what gives the mixture its first values.
     */
    public SnowConditions() {
        snapTo(SnowKind.SNOW);
    }

    public void snapTo(SnowKind kind) {
        blendTo(kind, 1.0f);
    }

    /**
     * Linear per field with t not clamped: t = 0.25 from density 0 toward 1 gives 0.25, and
     * repeated calls close a quarter of the remaining gap each time.
     */
    public void blendTo(SnowKind kind, float t) {
        density = mix(density, kind.density, t);
        sizeMin = mix(sizeMin, kind.sizeMin, t);
        sizeMax = mix(sizeMax, kind.sizeMax, t);
        crystals = mix(crystals, kind.crystals, t);
        clumps = mix(clumps, kind.clumps, t);
        grains = mix(grains, kind.grains, t);
        fallSpeed = mix(fallSpeed, kind.fallSpeed, t);
        flutter = mix(flutter, kind.flutter, t);
        wind = mix(wind, kind.wind, t);
        gustiness = mix(gustiness, kind.gustiness, t);
        turbulence = mix(turbulence, kind.turbulence, t);
        visibility = mix(visibility, kind.visibility, t);
        stream = mix(stream, kind.stream, t);
        clouds = mix(clouds, kind.clouds, t);
        accumulation = mix(accumulation, kind.accumulation, t);
        hush = mix(hush, kind.hush, t);
        breeze = mix(breeze, kind.breeze, t);
        windSound = mix(windSound, kind.windSound, t);
        storm = mix(storm, kind.storm, t);
        howl = mix(howl, kind.howl, t);
        gusts = mix(gusts, kind.gusts, t);
    }

    /** Advances the weather clock and the wind. */
    public void advanceWind(double gameTime, float precipitationGate) {
        advanceWind(gameTime, precipitationGate, null);
    }

    /**
     * As {@link #advanceWind(double, float)}, but when {@code bearing} is given -- {x, z, speed factor} -- its
     * direction replaces the computed one and its speed factor scales the wind speed.
     */
    public void advanceWind(double gameTime, float precipitationGate, @Nullable float[] bearing) {
        time = gameTime;
        float angle = Wind.angle(gameTime, gustiness);
        windDirX = (float)Math.cos(angle);
        windDirZ = (float)Math.sin(angle);
        // The gate scales speed from a quarter at 0 to full at 1; a gate of 0.5 gives 0.625 of the
        // computed speed.
        windSpeed = Wind.speed(gameTime, wind, gustiness) * (0.25f + 0.75f * precipitationGate);
        if (bearing != null) {
            //a near-zero direction keeps the computed one
            float length = (float)Math.sqrt(bearing[0] * bearing[0] + bearing[1] * bearing[1]);
            if (length > 1.0e-4f) {
                windDirX = bearing[0] / length;
                windDirZ = bearing[1] / length;
            }
            // The speed factor applies even when the direction was kept, and a negative factor
            // stops the wind rather than reversing it.
            windSpeed *= Math.max(0.0f, bearing[2]);
        }
        // Drift moves by one call's velocity, not by elapsed game time.
        driftX += windDirX * windSpeed;
        driftZ += windDirZ * windSpeed;
    }

    /** Set the wind directly; a zero direction falls back to +X. */
    public void setWind(float dirX, float dirZ, float speed) {
        // Leaves drift and time unchanged.
        float len = (float)Math.sqrt(dirX * dirX + dirZ * dirZ);
        windDirX = len > 0.0f ? dirX / len : 1.0f;
        windDirZ = len > 0.0f ? dirZ / len : 0.0f;
        windSpeed = speed;
    }

    /** 0-1 strength of this moment's wind. */
    public float windiness() {
        // Full strength at speed 0.75 and above; 0.375 gives 0.5, and a negative speed reads 0.
        return Math.clamp(windSpeed / 0.75f, 0.0f, 1.0f);
    }

    /** The gust value at a horizontal position. */
    public float gustAt(double x, double z) {
        return Wind.gust(x, z, driftX, driftZ, gustiness);
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
