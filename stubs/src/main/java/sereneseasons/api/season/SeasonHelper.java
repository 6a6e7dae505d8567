// Stand-in for Serene Seasons' SeasonHelper: the season state of a level (cycle ticks set by the host, per level).
package sereneseasons.api.season;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public final class SeasonHelper {
    /** Serene Seasons' default: 8 Minecraft days (24000 ticks) per sub-season. */
    public static final int SUB_SEASON_DURATION = 8 * 24000;
    private static final Map<Level, Integer> CYCLE_TICKS = new WeakHashMap<>();

    private SeasonHelper() {
    }

    public static ISeasonState getSeasonState(Level level) {
        int ticks = CYCLE_TICKS.getOrDefault(level, 0);
        return new ISeasonState() {
            public int getSeasonCycleTicks() {
                return ticks;
            }

            public int getSubSeasonDuration() {
                return SUB_SEASON_DURATION;
            }
        };
    }

    public static void setSeasonCycleTicks(Level level, int ticks) {
        CYCLE_TICKS.put(level, ticks);
    }

    /** Puts the level at the start of the given sub-season. */
    public static void setSubSeason(Level level, Season.SubSeason subSeason) {
        setSeasonCycleTicks(level, subSeason.ordinal() * SUB_SEASON_DURATION);
    }
}
