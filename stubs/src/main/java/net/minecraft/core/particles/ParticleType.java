// Stand-in for Minecraft's ParticleType (net.minecraft.core.particles): a kind of particle, compared by identity.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {
    }
}
