/*
 * Bridge to the optional Particle Rain mod. While it is loaded and its integration is on, this mod
 * draws the snowfall and Particle Rain the rest, both blown by the same wind. The state is read
 * again on every client tick, so a config change takes effect on the next one.
 */
package com.galtaria.hoarfrost.client.compat;

import com.galtaria.hoarfrost.ClientConfig;

import net.neoforged.fml.ModList;

public final class ParticleRain {
    private static boolean active;

    private ParticleRain() {
    }

    /** Particle Rain is loaded and the integration is on, as of the last refresh. */
    public static boolean active() {
        return active;
    }

    /** Called each client tick. */
    public static void refresh() {
        active = ModList.get().isLoaded("particlerain") && ClientConfig.PARTICLE_RAIN.get();
    }

    /**
     * Particle Rain's horizontal wind turned to the direction of ours (ourX, ourZ are direction
     * times speed), keeping its own strength. With no wind of ours, its own is kept.
     */
    public static float[] alignWind(float windX, float windZ, float ourX, float ourZ) {
        float ours = (float) Math.sqrt(ourX * ourX + ourZ * ourZ);
        if (ours < 1.0E-6F) return new float[] {windX, windZ};
        float strength = (float) Math.sqrt(windX * windX + windZ * windZ);
        return new float[] {ourX / ours * strength, ourZ / ours * strength};
    }
}
