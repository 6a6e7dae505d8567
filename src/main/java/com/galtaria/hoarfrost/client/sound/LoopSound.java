/*
 * One voice of a wind layer: a looping sound whose volume eases toward the gain drive() last asked
 * for, by at most EASE per tick, so it never jumps. drive() starts a voice when the gain rises
 * above silence and none is playing, and the voice stops itself once it has faded to silence. The
 * around voice plays around the listener, relative and unattenuated; the other sits upwind at the
 * given point with linear attenuation. Its share of highs follows the muffle passed to drive(),
 * through Hush.
 */
package com.galtaria.hoarfrost.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class LoopSound extends AbstractTickableSoundInstance implements Hush.Muffled {
    /** Gains at or below this count as silence. */
    private static final float SILENT = 0.002f;
    /** Most the volume moves in one tick: a full fade takes 50 ticks. */
    private static final float EASE = 0.02f;

    /** The volume the voice eases toward. */
    private float gain;
    private float highs = 1.0f;
    private float targetHighs = 1.0f;
    private float appliedHighs = 1.0f;

    private LoopSound(SoundEvent event, boolean around, RandomSource random) {
        super(event, SoundSource.WEATHER, SoundInstance.createUnseededRandom());

        this.looping = true;
        this.delay = 0;
        // Starts near silent and eases in; canStartSilent lets it start at all.
        this.volume = 0.0001f;
        // A slightly different pitch per voice keeps the two voices of a layer from phasing.
        this.pitch = 0.96f + random.nextFloat() * 0.08f;
        this.relative = around;
        this.attenuation = around ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
    }

    /**
     * Drives one voice toward gain and returns the voice to keep: current, a new voice, or null
     * once there is nothing to hear.
     */
    static LoopSound drive(LoopSound current, SoundEvent event, float gain, double x, double y, double z,
            float muffle, boolean around, RandomSource random) {
        // A voice that stopped, or that the engine no longer plays (it found no free channel, or the
        // sound engine was reloaded), is let go; a new one starts below if the gain calls for it.
        if (current != null && (current.isStopped() || !Minecraft.getInstance().getSoundManager().isActive(current))) {
            current = null;
        }
        if (current == null) {
            if (gain <= SILENT) {
                return null;
            }
            current = new LoopSound(event, around, random);
            current.steer(gain, x, y, z, muffle);
            // Starts with the current muffle, which Hush applies as soon as the source is ready.
            current.highs = muffle;
            current.appliedHighs = muffle;
            Minecraft.getInstance().getSoundManager().play(current);
            return current;
        }
        current.steer(gain, x, y, z, muffle);
        return current;
    }

    private void steer(float gain, double x, double y, double z, float muffle) {
        this.gain = Math.max(0f, gain);
        this.targetHighs = muffle;
        // The around voice stays at the listener; only the upwind voice moves.
        if (!relative) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    @Override
    public float highs() {
        return highs;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        volume += Math.clamp(gain - volume, -EASE, EASE);
        if (gain <= SILENT && volume <= SILENT) {
            stop();

            return;
        }
        // Ease the highs by at most 0.04 per tick, like the gusts.
        highs += Math.clamp(targetHighs - highs, -0.04f, 0.04f);

        appliedHighs = Hush.update(this, highs, appliedHighs);
    }
}
