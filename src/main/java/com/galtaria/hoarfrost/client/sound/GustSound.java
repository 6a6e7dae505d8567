/*
 * Plays a one-shot gust that drifts horizontally by dirX and dirZ times speed each tick. Its
 * volume follows a half-sine envelope over life ticks, scaled by gain and by the loudness last
 * passed to hear. Its high-frequency share eases toward the target set by hear, and Hush.update
 * receives it each tick, with the returned value kept for the next call. The sound stops once age
 * reaches life.
 */
package com.galtaria.hoarfrost.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

final class GustSound extends AbstractTickableSoundInstance implements Hush.Muffled {
    private final float dirX;
    private final float dirZ;
    private final float speed;
    private final float gain;
    private final int life;

    private int age;
    private float loudness = 1.0f;

    /** Current share of high frequencies let through, eased toward {@link #targetHighs}. */
    private float highs = 1.0f;

    /** Share of high frequencies the last {@link #hear} call asked for. */
    private float targetHighs = 1.0f;
    private float appliedHighs = 1.0f;

    GustSound(double x, double y, double z, float dirX, float dirZ, float speed, float gain, int life, RandomSource random) {
        super(HoarfrostSounds.GUST, SoundSource.WEATHER, SoundInstance.createUnseededRandom());

        this.dirX = dirX;
        this.dirZ = dirZ;
        this.speed = speed;
        this.gain = gain;
        this.life = life;

        this.looping = false;
        this.delay = 0;
        // A tiny non-zero volume, together with canStartSilent, lets the sound start before the
        // envelope rises.
        this.volume = 0.0001f;
        // Pitch is drawn once, in [0.85, 1.15).
        this.pitch = 0.85f + random.nextFloat() * 0.3f;
        this.attenuation = SoundInstance.Attenuation.LINEAR;

        this.x = x;
        this.y = y;
        this.z = z;
    }

    void hear(float loudness, float highs) {
        this.loudness = loudness;
        this.targetHighs = highs;
    }

    @Override
    public float highs() {
        return highs;
    }

    /** The gust starts near silent and fades in over its life. */
    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public void tick() {
        if (++age >= life) {
            stop();

            return;
        }

        x += dirX * speed;
        z += dirZ * speed;

        // With life=40, age 10 gives sin(π/4) ≈ 0.71. The envelope peaks at age 20 and falls back
        // toward 0 near the end.
        float envelope = Mth.sin((float) Math.PI * age / life);
        // The floor keeps the volume slightly above zero even when loudness or the envelope is 0.
        volume = Math.max(0.0001f, gain * envelope * loudness);

        // Ease the highs by at most 0.04 per tick.
        highs += Math.clamp(targetHighs - highs, -0.04f, 0.04f);

        appliedHighs = Hush.update(this, highs, appliedHighs);
    }
}
