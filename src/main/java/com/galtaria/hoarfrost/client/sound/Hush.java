/*
 * Lets less of a sound's high frequencies through, with OpenAL's EFX low-pass filter on the
 * sound's source. Falling snow hushes the world's sounds outdoors: setWorld takes how much, and
 * every world sound whose source becomes ready afterwards is filtered by it. The mod's own Muffled
 * sounds set their own share of highs and follow it tick by tick through update. Without the
 * ALC_EXT_EFX extension on the device nothing is filtered.
 */
package com.galtaria.hoarfrost.client.sound;

import com.galtaria.hoarfrost.mixin.ChannelAccessor;
import com.galtaria.hoarfrost.mixin.SoundEngineAccessor;
import com.galtaria.hoarfrost.mixin.SoundManagerAccessor;
import com.mojang.blaze3d.audio.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

public final class Hush {
    /** A sound of the mod's that sets its own share of highs. */
    public interface Muffled {
        /** Share of high frequencies let through: 1 is all, 0 none. */
        float highs();
    }

    /** Changes of highs smaller than this are not worth a trip to the sound thread. */
    private static final float STEP = 0.01f;
    /** Even the deepest hush lets this share of the highs through. */
    private static final float FLOOR = 0.1f;

    /** The world's hush as last set; 0 leaves world sounds untouched. */
    private static volatile float world;
    /**
     * One low-pass filter per source id, made the first time that source needs one and reused for
     * every sound that later gets the same id. Touched only on the sound thread.
     */
    private static final Map<Integer, Integer> FILTERS = new ConcurrentHashMap<>();
    /** Whether the device has EFX; null until asked after the engine loaded. */
    private static volatile Boolean efx;

    private Hush() {
    }

    /** How much falling snow hushes the world's sounds outdoors; 0 is none. */
    public static void setWorld(float hush) {
        world = Math.max(0f, hush);
    }

    /**
     * A source is ready to play. Runs on the sound thread. Music and records are never hushed.
     */
    public static void onSourceReady(SoundInstance sound, Channel channel) {
        float highs;
        if (sound instanceof Muffled muffled) {
            highs = muffled.highs();
        } else {
            SoundSource source = sound.getSource();
            float hush = world;
            if (source == SoundSource.MUSIC || source == SoundSource.RECORDS || hush <= 0.001f) {
                return;
            }
            // A hush of 0.5 keeps 65% of the highs and 1 keeps 30%; from about 1.3 on only the
            // floor is left.
            highs = Math.max(FLOOR, 1f - 0.7f * hush);
        }
        filter(((ChannelAccessor) channel).hoarfrost$source(), highs);
    }

    /**
     * Brings a playing Muffled sound's filter to highs, given the value applied last. Returns the
     * value now applied: highs once sent to the sound's channel, or applied unchanged when the
     * difference is too small or the channel is not there yet.
     */
    public static float update(Muffled sound, float highs, float applied) {
        if (Math.abs(highs - applied) < STEP) {
            return applied;
        }
        SoundEngine engine = ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager()).hoarfrost$engine();
        ChannelAccess.ChannelHandle handle = ((SoundEngineAccessor) engine).hoarfrost$channels().get(sound);
        if (handle == null) {
            return applied;
        }
        handle.execute(channel -> filter(((ChannelAccessor) channel).hoarfrost$source(), highs));
        return highs;
    }

    /** The sound engine was loaded again: the filters made before went with the old context. */
    public static void reset() {
        FILTERS.clear();
        efx = null;
    }

    /** Sets a low-pass at highs as the source's direct filter. Runs on the sound thread. */
    private static void filter(int source, float highs) {
        if (!efx()) {
            return;
        }
        Integer filter = FILTERS.get(source);
        if (filter == null) {
            filter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            FILTERS.put(source, filter);
        }
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, 1f);
        EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, Math.clamp(highs, 0f, 1f));
        // OpenAL copies the filter's settings when it is attached, so it is attached again after
        // every change.
        AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, filter);
    }

    private static boolean efx() {
        Boolean has = efx;
        if (has == null) {
            long context = ALC10.alcGetCurrentContext();
            // Without a current context there is nothing to ask, and no AL call may be made.
            if (context == 0L) {
                return false;
            }
            has = ALC10.alcIsExtensionPresent(ALC10.alcGetContextsDevice(context), "ALC_EXT_EFX");
            efx = has;
        }
        return has;
    }
}
