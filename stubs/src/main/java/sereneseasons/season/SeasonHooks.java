// Stand-in for Serene Seasons' SeasonHooks: precipitation at a position with the season's temperature shift.
package sereneseasons.season;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import sereneseasons.api.season.SeasonHelper;

public final class SeasonHooks {
    private SeasonHooks() {
    }

    public static Biome.Precipitation getPrecipitationAtSeasonal(Level level, Holder<Biome> biome, BlockPos pos) {
        Biome b = biome.value();
        if (!b.hasPrecipitation()) return Biome.Precipitation.NONE;
        float temperature = b.getTemperature(pos) + SeasonHelper.getSeasonState(level).getSubSeason().getTemperatureModifier();
        return temperature < 0.15F ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }
}
