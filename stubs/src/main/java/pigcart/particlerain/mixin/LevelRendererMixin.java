// Stand-in for Particle Rain's weather mixin: it draws weather as particles, so vanilla's renderSnowAndRain is skipped.
// The host registers this config in every game (one Mixin per JVM), so it acts only where Particle Rain is loaded.
package pigcart.particlerain.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.neoforged.fml.ModList;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import pigcart.particlerain.ParticleRain;

@Mixin(value = LevelRenderer.class, priority = 900)
abstract class LevelRendererMixin {
    @Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true)
    private void particlerain$skipWeather(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ, CallbackInfo ci) {
        if (!ModList.get().isLoaded("particlerain")) return;
        ParticleRain.skippedWeather++;
        ci.cancel();
    }
}
