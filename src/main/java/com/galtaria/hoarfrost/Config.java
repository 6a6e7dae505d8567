/*
 * Defines the weather settings as a NeoForge config spec in two sections: weather holds a chance
 * weight per snow kind, the thunder and season switches and the share of clear spells, and drifts
 * holds the drift settings. The weights are created through a helper that names each setting after
 * its SnowKind id, and they are kept in an array read back by kindWeights. Every public accessor
 * reads through value(), which returns defaults until the spec is loaded. key() also supplies the
 * translation prefix that ClientConfig uses.
 */
package com.galtaria.hoarfrost;

import com.galtaria.hoarfrost.weather.SnowKind;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * What the weather does: the chances of each kind of snowfall, and the drifts.
 */
public final class Config {
    /**
     * Must be declared before the static block runs, because weight() and every define below use
     * it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // Indexed like SnowKind.
    private static final ModConfigSpec.IntValue[] WEIGHTS;

    public static final ModConfigSpec.BooleanValue THUNDER_BLIZZARD;
    public static final ModConfigSpec.BooleanValue SEASONS;
    public static final ModConfigSpec.IntValue CLEAR_SPELLS;

    public static final ModConfigSpec.BooleanValue DRIFTS;
    public static final ModConfigSpec.IntValue DRIFT_MAX_LAYERS;
    public static final ModConfigSpec.DoubleValue DRIFT_SPEED;

    public static final ModConfigSpec SPEC;

    static {
        BUILDER.translation(key("weather")).push("weather");
        // The weight() calls run in the order written while the weather section is open, so this
        // order is both the order of the settings in the file and the index order of kindWeights.
        // HEAVY_BLIZZARD starts at weight 0.
        WEIGHTS = new ModConfigSpec.IntValue[] {
                weight(SnowKind.LIGHT_SNOW,
                        "Light snow: a few slow crystals in still air, silent.", 4),
                weight(SnowKind.SNOW,
                        "Snow: a steady snowfall with a soft breeze.", 5),
                weight(SnowKind.HEAVY_SNOW,
                        "Heavy snow: thick snowfall, the land fading into white.", 3),
                weight(SnowKind.HEAVY_LARGE_FLAKES,
                        "Heavy snow with large flakes tumbling down through calm air.", 2),
                weight(SnowKind.LIGHT_BLIZZARD,
                        "Light blizzard: fine snow driven by a fresh wind.", 2),
                weight(SnowKind.BLIZZARD,
                        "Blizzard: a howling snowstorm.", 1),
                weight(SnowKind.HEAVY_BLIZZARD,
                        "Heavy blizzard: a whiteout.", 0),
        };
        THUNDER_BLIZZARD = BUILDER
                .comment("A thunderstorm in snowy land is one of the blizzards.")
                .translation(key("thunderBlizzard"))
                .define("thunderBlizzard", true);
        // Although the field is named SEASONS, the setting is stored as followSeasons, the same
        // name as its accessor.
        SEASONS = BUILDER
                .comment("With Serene Seasons: snow falls and lies where the season makes it cold "
                        + "(temperate land in winter, none in a warm summer), and deep winter "
                        + "brings heavier snow and blizzards.")
                .translation(key("seasons"))
                .define("followSeasons", true);
        // The range is 0 to 100 with a default of 70; 100 is the all-clear end.
        CLEAR_SPELLS = BUILDER
                .comment("Share of the fair-weather spells between rains, in percent, that stay "
                        + "clear; the others bring a light snow in cold land. 70 = mostly clear, "
                        + "100 = no snow without rain.")
                .translation(key("clearSpells"))
                .defineInRange("clearSpells", 70, 0, 100);
        BUILDER.pop();

        BUILDER.translation(key("drifts")).push("drifts");
        // Stored as drifts.enabled, so it does not clash with other settings named enabled.
        DRIFTS = BUILDER
                .comment("While snow falls with wind, snow layers pile up in the lee of walls, "
                        + "trees and hills. Changes the world (adds snow layer blocks, never "
                        + "removes anything); only under the open sky.")
                .translation(key("driftsEnabled"))
                .define("enabled", true);
        // The range is 1 to 8 layers with a default of 4, so at least one layer is always allowed.
        DRIFT_MAX_LAYERS = BUILDER
                .comment("Highest drift in snow layers (8 = a full block). 4 or less can always "
                        + "be walked over.")
                .translation(key("driftMaxLayers"))
                .defineInRange("maxLayers", 4, 1, 8);
        // The range 0.0 to 10.0 includes 0, so a drift speed of zero is a valid setting.
        DRIFT_SPEED = BUILDER
                .comment("How fast drifts grow. 1 = a drift of four layers takes a blizzard of a "
                        + "few minutes.")
                .translation(key("driftSpeed"))
                .defineInRange("speed", 1.0, 0.0, 10.0);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    private Config() {
    }

    /**
     * Builds the setting's name from the kind's id; an id such as light_snow becomes
     * lightSnowWeight. Each weight is limited to 0 to 100.
     */
    private static ModConfigSpec.IntValue weight(SnowKind kind, String comment, int value) {
        // The kind's id, camel-cased, names both the setting and its translation key.
        String name = camel(kind.id()) + "Weight";
        return BUILDER
                .comment(comment + " Relative chance when it starts to snow and every five "
                        + "minutes of a snowfall.")
                .translation(key(name))
                .defineInRange(name, value, 0, 100);
    }

    /**
     * Drops each underscore and upper-cases the next character, so light_snow gives lightSnow.
     * Other characters are kept as they are, and a trailing underscore simply disappears.
     */
    private static String camel(String id) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : id.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    /**
     * Returns a fresh copy on each call, so callers can change it without touching the config.
     * Before the spec is loaded, it holds the defaults.
     */
    public static int[] kindWeights() {
        int[] weights = new int[WEIGHTS.length];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = value(WEIGHTS[i]);
        }
        return weights;
    }

    public static boolean thunderBlizzard() {
        return value(THUNDER_BLIZZARD);
    }

    public static boolean followSeasons() {
        return value(SEASONS);
    }

    public static int clearSpells() {
        return value(CLEAR_SPELLS);
    }

    /**
     * Reading a value before the spec is loaded returns its default instead of failing.
     */
    public static <T> T value(ModConfigSpec.ConfigValue<T> value) {
        // Before the spec is loaded, this returns the default instead of calling get().
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    static String key(String name) {
        // Package-private so that ClientConfig can share the same hoarfrost.configuration. prefix.
        return "hoarfrost.configuration." + name;
    }
}
