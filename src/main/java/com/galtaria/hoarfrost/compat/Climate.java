/*
 * Decides what falls from the sky at a position. When the seasons integration is installed and its
 * config switch is on, SereneSeasons answers first, and the biome's own precipitation fills in
 * wherever that answer is null. The winter and season-name queries use the same switch and return
 * -1 or null when seasons are not in play.
 */
package com.galtaria.hoarfrost.compat;

import com.galtaria.hoarfrost.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;

/**
 * One answer to the question of whether it snows here, now.
 *
 * When Serene Seasons is present and followed, it is asked first; otherwise the answers are the
 * biome's own.
 */
public final class Climate {

    /**
     * Read once when the class loads; a null ModList counts as absent.
     */
    private static final boolean SERENE_SEASONS = ModList.get() != null
            && ModList.get().isLoaded("sereneseasons");

    private Climate() {
    }

    /** Whether Serene Seasons is deciding the weather right now. */
    public static boolean seasons() {
        // Both the install check and the config switch must hold; the config is read on every
        // call.
        return SERENE_SEASONS && Config.followSeasons();
    }

    /**
     * What the sky gives down at this place at this moment.
     *
     * Serene Seasons is asked first; where it has no answer, the biome decides.
     */
    public static Biome.Precipitation precipitationAt(Level level, BlockPos pos) {
        if (seasons()) {
            Biome.Precipitation season = SereneSeasons.precipitationAt(level, pos);
            if (season != null) {
                return season;
            }
        }
        Biome biome = level.getBiome(pos).value();
        // A biome without precipitation gives NONE; otherwise the biome gives its per-position
        // answer, which in vanilla picks rain or snow by the temperature at pos.
        return biome.hasPrecipitation() ? biome.getPrecipitationAt(pos) : Biome.Precipitation.NONE;
    }

    /** Whether snow falls at this place. */
    public static boolean snowsAt(Level level, BlockPos pos) {
        return precipitationAt(level, pos) == Biome.Precipitation.SNOW;
    }

    /** How wintry the season is, or -1 where the seasons are not playing. */
    public static float winter(Level level) {
        return seasons() ? SereneSeasons.winter(level) : -1f;
    }

    /** The season's name where the seasons are playing, otherwise null. */
    public static String seasonName(Level level) {
        return seasons() ? SereneSeasons.seasonName(level) : null;
    }
}
