// Stand-in for Minecraft's ParticleTypes (net.minecraft.core.particles): only the explosion and gust types.
package net.minecraft.core.particles;

/**
 * Unlike Minecraft, these types are not registered in any registry; each carries its own name
 * instead.
 */
public final class ParticleTypes {
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion", true);
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter", true);
    public static final SimpleParticleType GUST = new SimpleParticleType("gust", true);
    public static final SimpleParticleType SMALL_GUST = new SimpleParticleType("small_gust", false);
    public static final SimpleParticleType GUST_EMITTER_SMALL = new SimpleParticleType("gust_emitter_small", true);
    public static final SimpleParticleType GUST_EMITTER_LARGE = new SimpleParticleType("gust_emitter_large", true);

    private ParticleTypes() {
    }
}
