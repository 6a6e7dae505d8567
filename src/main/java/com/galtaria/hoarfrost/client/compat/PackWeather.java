/*
 * Once per frame, before rendering, fills this mod's five-texel shader texture with the current
 * weather and uploads it, but only when begin allows it. begin must run first, because it clears
 * the values and writes the marker texel.
 */
package com.galtaria.hoarfrost.client.compat;

import com.galtaria.hoarfrost.client.ClientWeather;
import com.galtaria.hoarfrost.weather.SnowConditions;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Forwards the weather to shader packs at the start of every frame.
 */
@EventBusSubscriber(modid = "hoarfrost", value = Dist.CLIENT)
public final class PackWeather {
    private static final ShaderData DATA = new ShaderData("hoarfrost", 5);

    private PackWeather() {
    }

    @SubscribeEvent
    static void onFrameStart(RenderFrameEvent.Pre event) {
        if (!DATA.begin(ShaderPacks.inUse())) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        SnowConditions conditions = ClientWeather.conditions();
        // wind() turns this into a direction, a speed, the covered share and the drift.
        DATA.wind(conditions.windDirX * conditions.windSpeed,
                conditions.windDirZ * conditions.windSpeed, partialTick);

        // Texel three holds the presence-scaled snow amount, then the stream, visibility and
        // density from the conditions.
        DATA.set(3, ClientWeather.snow(), conditions.stream, conditions.visibility, conditions.density);
        // Texel four holds the accumulation and the camera gust; its last two channels stay zero.
        DATA.set(4, conditions.accumulation, ClientWeather.gust(), 0, 0);
        DATA.upload();
    }
}
