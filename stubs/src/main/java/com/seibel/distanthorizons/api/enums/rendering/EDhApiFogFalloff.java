// Stand-in for Distant Horizons' EDhApiFogFalloff: how LOD fog thickens with distance.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiFogFalloff {
    LINEAR, EXPONENTIAL, EXPONENTIAL_SQUARED
}
