package com.galtaria.hoarfrost.compat;

import com.galtaria.hoarfrost.Hoarfrost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import sereneseasons.api.season.ISeasonState;
import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;
import sereneseasons.season.SeasonHooks;

/**
 * Everything that genuinely needs Serene Seasons to be present. It is called only while Serene Seasons is
 * installed, and when its internals do not match, it logs that once and answers as though it were absent.
 */
final class SereneSeasons {

	/**
	 * Static and never reset. After one failure, every call answers as though Serene Seasons were
	 * absent.
	 */
	private static boolean broken;

	private SereneSeasons() {
	}

	/**
	 * The precipitation at a position, seasons and all, from Serene Seasons' own seasonal precipitation hook.
	 *
	 * <p>Null when the integration is broken.
	 */
	static Biome.Precipitation precipitationAt(Level level, BlockPos pos) {
		if (broken) {
			return null;
		}
		try {
			return SeasonHooks.getPrecipitationAtSeasonal(level, level.getBiome(pos), pos);
		} catch (RuntimeException | LinkageError e) {
			fail(e);
			return null;
		}
	}

	/** The harshness of the winter, within a season. Negative when the season is unknown. */
	static float winter(Level level) {
		Season.SubSeason sub = subSeason(level);
		if (sub == null) {
			return -1f;
		}
		return switch (sub) {
			// Peaks at mid winter. Every non-winter subseason gives 0, while an unknown season
			// gives -1.
			case EARLY_WINTER -> 0.55f;
			case MID_WINTER -> 1f;
			case LATE_WINTER -> 0.65f;
			default -> 0f;
		};
	}

	static String seasonName(Level level) {
		Season.SubSeason sub = subSeason(level);
		return sub == null ? null : sub.getSerializedName();
	}

	private static Season.SubSeason subSeason(Level level) {
		if (broken) {
			return null;
		}
		try {
			ISeasonState state = SeasonHelper.getSeasonState(level);
			return state == null ? null : state.getSubSeason();
		} catch (RuntimeException | LinkageError e) {
			fail(e);
			return null;
		}
	}

	private static void fail(Throwable e) {
		broken = true;
		Hoarfrost.LOGGER.warn("Serene Seasons integration disabled: the installed version does not match", e);
	}
}
