// Stand-in for Distant Horizons' IDhApiGraphicsConfig: LOD rendering switch and distance.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
    IDhApiConfigValue<Boolean> renderingEnabled();

    /** LOD render distance in chunks. */
    IDhApiConfigValue<Integer> chunkRenderDistance();
}
