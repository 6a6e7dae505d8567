// Stand-in for Living Wind's server API (com.macatmovie.livingwind.api.WindApi): the wind of a level, as the host sets it.
package com.macatmovie.livingwind.api;

import com.macatmovie.livingwind.wind.WindSnapshot;
import net.minecraft.server.level.ServerLevel;

public final class WindApi {
    static volatile WindSnapshot wind;

    private WindApi() { }

    /** Null in dimensions without weather, or while no wind is set. */
    public static WindSnapshot get(ServerLevel level) {
        return level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling() ? wind : null;
    }

    /** The host's word `livingwind`: null clears the wind. */
    public static void set(WindSnapshot snapshot) { wind = snapshot; }
}
