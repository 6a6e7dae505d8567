// Stand-in for Serene Seasons' ISeasonState: where a level is in the season cycle.
package sereneseasons.api.season;

public interface ISeasonState {
    int getSeasonCycleTicks();

    int getSubSeasonDuration();

    default int getCycleDuration() {
        return getSubSeasonDuration() * Season.SubSeason.values().length;
    }

    default Season.SubSeason getSubSeason() {
        int index = Math.floorMod(getSeasonCycleTicks(), getCycleDuration()) / getSubSeasonDuration();
        return Season.SubSeason.values()[index];
    }

    default Season getSeason() {
        return getSubSeason().getSeason();
    }
}
