// Stand-in for Distant Horizons' BiomeWrapper (com.seibel.distanthorizons.common.wrappers.world): the biome of a LOD column.
package com.seibel.distanthorizons.common.wrappers.world;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class BiomeWrapper {
    public final Holder<Biome> biome;

    public BiomeWrapper(Holder<Biome> biome) { this.biome = biome; }
}
