// Stand-in for Minecraft's ClientboundExplodePacket: an explosion's centre, power and particles as the client gets them.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;

public class ClientboundExplodePacket {
    private final double x;
    private final double y;
    private final double z;
    private final float power;
    private final ParticleOptions smallExplosionParticles;
    private final ParticleOptions largeExplosionParticles;

    public ClientboundExplodePacket(double x, double y, double z, float power,
                                    ParticleOptions smallExplosionParticles, ParticleOptions largeExplosionParticles) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
        this.smallExplosionParticles = smallExplosionParticles;
        this.largeExplosionParticles = largeExplosionParticles;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getPower() { return power; }
    public ParticleOptions getSmallExplosionParticles() { return smallExplosionParticles; }
    public ParticleOptions getLargeExplosionParticles() { return largeExplosionParticles; }
}
