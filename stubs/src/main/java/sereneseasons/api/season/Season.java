// Stand-in for Serene Seasons' Season: the four seasons and their twelve sub-seasons.
package sereneseasons.api.season;

import java.util.Locale;

public enum Season {
    SPRING, SUMMER, AUTUMN, WINTER;

    public enum SubSeason {
        EARLY_SPRING, MID_SPRING, LATE_SPRING, EARLY_SUMMER, MID_SUMMER, LATE_SUMMER,
        EARLY_AUTUMN, MID_AUTUMN, LATE_AUTUMN, EARLY_WINTER, MID_WINTER, LATE_WINTER;

        public Season getSeason() { return Season.values()[ordinal() / 3]; }

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
