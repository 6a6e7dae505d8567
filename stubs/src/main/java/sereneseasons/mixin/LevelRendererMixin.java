// Stand-in for Serene Seasons' weather-rendering mixin: vanilla's rain and snow follow the season (SeasonHooks).
// The host registers this config in every game (one Mixin per JVM), so it acts only where Serene Seasons is loaded.
package sereneseasons.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.ModList;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import sereneseasons.season.SeasonHooks;

@Mixin(LevelRenderer.class)
abstract class LevelRendererMixin {
    @Redirect(method = "renderSnowAndRain", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/biome/Biome$Precipitation;"))
    private Biome.Precipitation sereneseasons$seasonal(Biome biome, BlockPos pos) {
        var level = Minecraft.getInstance().level;
        return ModList.get().isLoaded("sereneseasons") ? SeasonHooks.getPrecipitationAtSeasonal(level, level.getBiome(pos), pos) : biome.getPrecipitationAt(pos);
    }
}
