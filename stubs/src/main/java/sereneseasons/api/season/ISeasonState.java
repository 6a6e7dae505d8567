// Stand-in for Serene Seasons' ISeasonState: where a level is in the season cycle (only what Hoarfrost calls).
package sereneseasons.api.season;

public interface ISeasonState {
    Season.SubSeason getSubSeason();
}
