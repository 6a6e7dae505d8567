/*
 * Makes the optional ParticleRain mod's wind agree with this mod's snow wind. @Pseudo lets the
 * mixin name a class that may be absent, and require = 0 lets it skip a missing method. The
 * horizontal wind that ParticleRain returned is aligned with the weather's wind vector, which is
 * direction times speed. Its vertical component is kept.
 */
package com.galtaria.hoarfrost.mixin.compat;

import com.galtaria.hoarfrost.client.ClientWeather;
import com.galtaria.hoarfrost.client.SnowClient;
import com.galtaria.hoarfrost.client.compat.ParticleRain;
import com.galtaria.hoarfrost.weather.SnowConditions;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "pigcart.particlerain.ParticleRain")
abstract class ParticleRainWindMixin {
    @Inject(method = "getWind(DDD)Lorg/joml/Vector3f;", at = @At("RETURN"), cancellable = true, require = 0)
    private static void hoarfrost$sameWind(double x, double y, double z, CallbackInfoReturnable<Vector3f> cir) {
        Vector3f wind = cir.getReturnValue();
        // Leaves the result untouched unless the wind is non-null, ParticleRain is active,
        // SnowClient owns snowfall and there is snow around.
        if (wind == null || !ParticleRain.active() || !SnowClient.ownsSnowfall() || !SnowClient.snowyAround()) return;
        SnowConditions weather = ClientWeather.conditions();
        float[] aligned = ParticleRain.alignWind(wind.x(), wind.z(),
                weather.windDirX * weather.windSpeed, weather.windDirZ * weather.windSpeed);
        cir.setReturnValue(new Vector3f(aligned[0], wind.y(), aligned[1]));
    }
}
