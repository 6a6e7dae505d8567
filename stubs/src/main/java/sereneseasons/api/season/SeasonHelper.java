// Stand-in for Serene Seasons' SeasonHelper: a level's season, counted from its day (Serene Seasons keeps its own
// count; here the day time is the count, so /time and the host's `season` word move it). 8 days a sub-season.
package sereneseasons.api.season;

import net.minecraft.world.level.Level;

public final class SeasonHelper {
    public static final int SUB_SEASON_TICKS = 8 * 24000;

    private SeasonHelper() { }

    public static ISeasonState getSeasonState(Level level) {
        Season.SubSeason sub = Season.SubSeason.values()[(int) Math.floorMod(level.getDayTime(), 12L * SUB_SEASON_TICKS) / SUB_SEASON_TICKS];
        return () -> sub;
    }
}
