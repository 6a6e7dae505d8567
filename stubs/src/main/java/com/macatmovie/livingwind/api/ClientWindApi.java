// Stand-in for Living Wind's client API (com.macatmovie.livingwind.api.ClientWindApi): the wind the server sent (here read directly).
package com.macatmovie.livingwind.api;

import net.minecraft.client.Minecraft;

public final class ClientWindApi {
    private ClientWindApi() { }

    public static boolean hasWindState() {
        var level = Minecraft.getInstance().level;
        return WindApi.wind != null && level != null && level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
    }

    public static float globalStrength() { return hasWindState() ? WindApi.wind.strength() : 0F; }

    public static float directionDegrees() { return hasWindState() ? WindApi.wind.directionDegrees() : 0F; }
}
