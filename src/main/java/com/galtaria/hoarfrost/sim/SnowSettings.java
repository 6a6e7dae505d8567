/*
 * Plain holder of tuning values for the snow effect: flake, cloud and grain counts with the radii
 * they fill, density multipliers, switches for cover, footprints, powder and leaf snow, and the
 * cover reach, survey budget, seeding switch and cold override.
 */
package com.galtaria.hoarfrost.sim;

/**
 * Every field is public and mutable, with no range checks here, and everywhereCold starts false.
 */
public final class SnowSettings {

    /** Flakes near the camera. */
    public int nearFlakes = 7_000;

    /** Radius of the near layer. */
    public float radius = 24.0f;

    /** Distant flakes. */
    public int farFlakes = 10_000;

    /** Radius of the distant layer. */
    public float farRadius = 72.0f;

    /** Wind-carried streamer flakes. */
    public int streamFlakes = 7_000;

    /** Cloud count. */
    public int clouds = 260;

    /** Powder grains. */
    public int powderGrains = 6_000;

    /** Multiplies the near snow density. */
    public float density = 1.0f;

    /** Multiplies the distant snow density. */
    public float farDensity = 1.0f;

    /** Snow cover on the ground. */
    public boolean cover = true;

    /** Footprints in the cover. */
    public boolean footprints = true;

    /** Powder grains. */
    public boolean powder = true;

    /** Snow on foliage. */
    public boolean leafSnow = true;

    /** How far the cover reaches from the player. */
    public float coverRadius = 80.0f;

    /** Survey work budget. */
    public long surveyBudget = 3_000_000;

    /** Seed new chunks' cover from what they would gather in calm weather. */
    public boolean seed = true;

    /** Treat every column as cold. */
    public boolean everywhereCold;
}
