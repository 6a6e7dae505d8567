// Stand-in for Serene Seasons' Season API: the four seasons and their twelve sub-seasons.
package sereneseasons.api.season;

import java.util.Locale;

public enum Season {
    SPRING, SUMMER, AUTUMN, WINTER;

    public enum SubSeason {
        EARLY_SPRING(SPRING, -0.4F), MID_SPRING(SPRING, -0.2F), LATE_SPRING(SPRING, -0.1F),
        EARLY_SUMMER(SUMMER, 0F), MID_SUMMER(SUMMER, 0F), LATE_SUMMER(SUMMER, 0F),
        EARLY_AUTUMN(AUTUMN, -0.1F), MID_AUTUMN(AUTUMN, -0.2F), LATE_AUTUMN(AUTUMN, -0.4F),
        EARLY_WINTER(WINTER, -0.8F), MID_WINTER(WINTER, -0.8F), LATE_WINTER(WINTER, -0.8F);

        private final Season season;
        private final float temperatureModifier;

        SubSeason(Season season, float temperatureModifier) {
            this.season = season;
            this.temperatureModifier = temperatureModifier;
        }

        public Season getSeason() {
            return season;
        }

        /** Added to a temperate biome's temperature in this sub-season. */
        public float getTemperatureModifier() {
            return temperatureModifier;
        }

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
