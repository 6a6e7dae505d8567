// Stand-in for Serene Seasons' SeasonHooks: the precipitation at a position, seasons and all.
package sereneseasons.season;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;

public final class SeasonHooks {
    private SeasonHooks() { }

    /** Dry and cold biomes keep their own; temperate ones (up to 0.8; warmer counts as tropical) snow in winter. */
    public static Biome.Precipitation getPrecipitationAtSeasonal(Level level, Holder<Biome> biome, BlockPos pos) {
        Biome.Precipitation own = biome.value().getPrecipitationAt(pos);
        if (own != Biome.Precipitation.RAIN || biome.value().getBaseTemperature() > 0.8F) return own;
        return SeasonHelper.getSeasonState(level).getSubSeason().getSeason() == Season.WINTER ? Biome.Precipitation.SNOW : own;
    }
}
