/*
 * Defines the client's snow settings as a NeoForge config spec: a quality preset plus switches and
 * ranges grouped into the snowfall, ground, atmosphere and sound sections. Every value is defined
 * on one shared builder in textual order, so each push and pop pair puts the values defined
 * between them into that section. QUALITY is defined before the static block's first push, so it
 * sits at the top level outside any section. SPEC is built only after every value is defined, and
 * all translation keys come from Config.key.
 */
package com.galtaria.hoarfrost;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side settings: how the snow is simulated, drawn and heard.
 */
public final class ClientConfig {
    /**
     * The speed-versus-looks trade in one switch: how many flakes are simulated and drawn and
     * how far the snowfall and the snow on the ground reach.
     */
    public enum Quality {
        /**
         * Columns follow the constructor's parameter order, so HIGH reads as 9,000 near flakes in
         * radius 24, 10,000 far flakes out to 72, 9,000 stream flakes, 12,000 powder grains, cover
         * radius 80 and a 3 ms survey. Each column grows from LOW to ULTRA, except that farRadius
         * is 72 for both HIGH and ULTRA and surveyMillis is 2 for both LOW and MEDIUM.
         */
        LOW(3_000, 18.0F, 4_000, 48.0F, 2_500, 4_000, 48.0F, 2),
        MEDIUM(6_000, 22.0F, 7_000, 60.0F, 6_000, 8_000, 64.0F, 2),
        HIGH(9_000, 24.0F, 10_000, 72.0F, 9_000, 12_000, 80.0F, 3),
        ULTRA(13_000, 28.0F, 16_000, 72.0F, 13_000, 18_000, 112.0F, 4);

        public final int nearFlakes;
        public final float radius;
        public final int farFlakes;
        public final float farRadius;
        public final int streamFlakes;
        public final int powderGrains;
        public final float coverRadius;
        /** Time budget of the survey, in milliseconds. */
        public final int surveyMillis;

        Quality(int nearFlakes, float radius, int farFlakes, float farRadius,
                int streamFlakes, int powderGrains, float coverRadius, int surveyMillis) {
            this.nearFlakes = nearFlakes;
            this.radius = radius;
            this.farFlakes = farFlakes;
            this.farRadius = farRadius;
            this.streamFlakes = streamFlakes;
            this.powderGrains = powderGrains;
            this.coverRadius = coverRadius;
            this.surveyMillis = surveyMillis;
        }
    }

    /**
     * Static initializers run in textual order, so the builder must be declared above QUALITY,
     * whose initializer already calls it; declared lower, it would still be null there.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Defined before the static block opens any section, so its path is just quality and its
     * default is HIGH.
     */
    public static final ModConfigSpec.EnumValue<Quality> QUALITY = BUILDER
            .comment("Quality preset: how many flakes, how far they and the snow on the ground "
                    + "are simulated and drawn. Lower it on weak computers.")
            .translation(key("quality"))
            .defineEnum("quality", Quality.HIGH);

    /**
     * Blank finals: the static block must assign each exactly once, and it does so before the
     * builder is turned into SPEC.
     */
    public static final ModConfigSpec.BooleanValue SNOWFALL;
    public static final ModConfigSpec.DoubleValue DENSITY;
    public static final ModConfigSpec.BooleanValue DISTANT;
    public static final ModConfigSpec.BooleanValue CLOUDS;
    public static final ModConfigSpec.BooleanValue STREAM;
    public static final ModConfigSpec.BooleanValue PARTICLE_RAIN;
    public static final ModConfigSpec.BooleanValue LIVING_WIND;
    public static final ModConfigSpec.BooleanValue COVER;
    public static final ModConfigSpec.BooleanValue DISTANT_COVER;
    public static final ModConfigSpec.BooleanValue SNOWY_LEAVES;
    public static final ModConfigSpec.BooleanValue FOOTPRINTS;
    public static final ModConfigSpec.BooleanValue POWDER;
    public static final ModConfigSpec.DoubleValue FOG;
    public static final ModConfigSpec.BooleanValue BRIGHT_SKY;
    public static final ModConfigSpec.DoubleValue WIND_VOLUME;
    public static final ModConfigSpec.DoubleValue HUSH;
    public static final ModConfigSpec.BooleanValue SNOW_STEPS;

    public static final ModConfigSpec SPEC;

    static {
        // Setting the translation before push gives the section heading its own key; every define
        // until the matching pop lands under snowfall, for example snowfall.enabled.
        BUILDER.translation(key("snowfall")).push("snowfall");
        SNOWFALL = BUILDER
                .comment("Replace the vanilla snowfall with simulated flakes. Off: vanilla snow is drawn.")
                .translation(key("snowfallEnabled"))
                .define("enabled", true);
        // The spec accepts 0.1 to 3.0, with 1.0 as the default.
        DENSITY = BUILDER
                .comment("Multiplier for the number of flakes.")
                .translation(key("density"))
                .defineInRange("density", 1.0, 0.1, 3.0);
        DISTANT = BUILDER
                .comment("Snow falling in the middle distance, beyond the simulated flakes.")
                .translation(key("distant"))
                .define("distant", true);
        CLOUDS = BUILDER
                .comment("In heavy snow and blizzards, clouds of snow roll low over the land "
                        + "with the wind and the squalls.")
                .translation(key("clouds"))
                .define("clouds", true);
        STREAM = BUILDER
                .comment("In heavy snow and blizzards, a dense stream of light flakes rushes past the face.")
                .translation(key("stream"))
                .define("stream", true);
        PARTICLE_RAIN = BUILDER
                .comment("Particle Rain integration, when Particle Rain is installed: this mod draws "
                        + "the snowfall and Particle Rain the rain, dust, fog and the rest of its "
                        + "particles, blown by the same wind. "
                        + "Off: Particle Rain draws its own snow too and hides this mod's falling snow.")
                .translation(key("particleRain"))
                .define("particleRain", true);
        LIVING_WIND = BUILDER
                .comment("Living Wind integration, when Living Wind is installed: the snow blows "
                        + "with its wind. Off: the snow keeps its own wind.")
                .translation(key("livingWind"))
                .define("livingWind", true);
        // Closes the snowfall section so that the ground values below do not nest inside it.
        BUILDER.pop();

        BUILDER.translation(key("ground")).push("ground");
        COVER = BUILDER
                .comment("Snow settles on the ground, roofs, crowns and posts: more in the lee and "
                        + "in hollows, less on windswept ridges, a little under crowns and in cave "
                        + "mouths. Melts near lamps and in warm land.")
                .translation(key("cover"))
                .define("cover", true);
        // Also stored under the name distant, like DISTANT, but the two live in different sections
        // (ground.distant and snowfall.distant), so they do not clash; their translation keys also
        // differ.
        DISTANT_COVER = BUILDER
                .comment("Snow lies on distant land out to the render distance, and on the crowns "
                        + "of trees there (simplified).")
                .translation(key("distantCover"))
                .define("distant", true);
        SNOWY_LEAVES = BUILDER
                .comment("Leaves in snowy biomes are white, as in Bedrock Edition.")
                .translation(key("snowyLeaves"))
                .define("snowyLeaves", true);
        FOOTPRINTS = BUILDER
                .comment("Feet press dents into the snow and pack paths.")
                .translation(key("footprints"))
                .define("footprints", true);
        POWDER = BUILDER
                .comment("Gusts, wind charges, explosions and feet lift powder off the snow; it "
                        + "rises in a cloud and settles slowly.")
                .translation(key("powder"))
                .define("powder", true);
        BUILDER.pop();

        BUILDER.translation(key("atmosphere")).push("atmosphere");
        // Accepts 0.0 to 2.0, where 0 leaves vanilla fog.
        FOG = BUILDER
                .comment("How much falling snow closes in the view distance (a heavy blizzard "
                        + "becomes a whiteout). 0 = vanilla fog.")
                .translation(key("fog"))
                .defineInRange("fog", 1.0, 0.0, 2.0);
        BRIGHT_SKY = BUILDER
                .comment("A snowy sky is soft and bright instead of the dark grey of rain.")
                .translation(key("brightSky"))
                .define("brightSky", true);
        BUILDER.pop();

        BUILDER.translation(key("sound")).push("sound");
        WIND_VOLUME = BUILDER
                .comment("Volume of the wind of snowy weather. Light snow is always silent.")
                .translation(key("windVolume"))
                .defineInRange("windVolume", 1.0, 0.0, 2.0);
        // Unlike FOG and WIND_VOLUME, which accept up to 2.0, this range stops at 1.5.
        HUSH = BUILDER
                .comment("How much falling snow hushes the sounds of the world outdoors. 0 = off.")
                .translation(key("hush"))
                .defineInRange("hush", 1.0, 0.0, 1.5);
        SNOW_STEPS = BUILDER
                .comment("Footsteps crunch in snow: fresh powder and trodden snow sound different.")
                .translation(key("snowSteps"))
                .define("snowSteps", true);
        BUILDER.pop();

        // Must run after the last pop; a value defined after this call would not be part of SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * Only the static members are used, so the class is never instantiated.
     */
    private ClientConfig() {
    }

    /**
     * Calls QUALITY.get() directly instead of going through Config.value, so it does not fall back
     * to the default before the spec is loaded.
     */
    public static Quality quality() {
        return QUALITY.get();
    }

    /**
     * Shares the prefix with Config, so key("quality") gives hoarfrost.configuration.quality.
     */
    private static String key(String name) {
        return Config.key(name);
    }
}
