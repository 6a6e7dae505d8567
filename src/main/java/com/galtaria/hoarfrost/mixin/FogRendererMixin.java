/*
 * Runs after vanilla fog setup finishes and tells SnowFog whether this pass was terrain fog, so
 * the snow fog code can adjust the fog state vanilla just set.
 */
package com.galtaria.hoarfrost.mixin;

import com.galtaria.hoarfrost.client.render.SnowFog;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FogRenderer.class, priority = 1500)
abstract class FogRendererMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private static void hoarfrost$keepSnowHaze(Camera camera, FogRenderer.FogMode mode, float farPlane,
            boolean thickFog, float partialTick, CallbackInfo ci) {
        SnowFog.afterSetup(mode == FogRenderer.FogMode.FOG_TERRAIN);
    }
}
