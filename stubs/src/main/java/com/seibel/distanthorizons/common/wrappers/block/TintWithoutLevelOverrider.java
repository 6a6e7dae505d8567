// Stand-in for Distant Horizons' TintWithoutLevelOverrider (com.seibel.distanthorizons.common.wrappers.block): the level
// its LOD builder hands to block colour handlers: one biome, no colour resolvers of the real level, full sky light.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.common.wrappers.world.BiomeWrapper;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TintWithoutLevelOverrider implements BlockAndTintGetter {
    private final BiomeWrapper biomeWrapper;

    public TintWithoutLevelOverrider(BiomeWrapper biomeWrapper) { this.biomeWrapper = biomeWrapper; }

    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) { return resolver.getColor(biomeWrapper.biome.value(), pos.getX(), pos.getZ()); }

    @Override public int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
}
