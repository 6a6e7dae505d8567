/*
 * Lets the snow code take over snowfall drawing. Before vanilla draws weather, SnowClient draws
 * its own snowfall. While SnowClient owns snowfall, the precipitation local is rewritten from SNOW
 * to NONE, so vanilla draws only rain. Section-dirty notices are forwarded by section x and z.
 */
package com.galtaria.hoarfrost.mixin;

import com.galtaria.hoarfrost.client.SnowClient;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"))
    private void hoarfrost$drawSnow(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        SnowClient.renderSnowfall(lightTexture, partialTick, camX, camY, camZ);
    }

    /**
     * With require = 0 the mixin still applies if this method signature is not found, and the hook
     * then simply never runs.
     */
    @Inject(method = "setSectionDirty(IIIZ)V", at = @At("HEAD"), require = 0)
    private void hoarfrost$sectionChanged(int sectionX, int sectionY, int sectionZ, boolean important, CallbackInfo ci) {
        SnowClient.onSectionChanged(sectionX, sectionZ);
    }

    /**
     * The STORE point selects the Precipitation local by its type, and the value is swapped just
     * as it is stored.
     */
    @ModifyVariable(method = "renderSnowAndRain", at = @At("STORE"))
    private Biome.Precipitation hoarfrost$rainOnly(Biome.Precipitation precipitation) {
        return precipitation == Biome.Precipitation.SNOW && SnowClient.ownsSnowfall()
                ? Biome.Precipitation.NONE : precipitation;
    }
}
