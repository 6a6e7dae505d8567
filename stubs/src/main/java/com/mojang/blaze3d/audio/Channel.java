// Stand-in for Minecraft's audio Channel (com.mojang.blaze3d.audio): one real OpenAL source; nothing is decoded, so it stays silent.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;
    private boolean playing;

    private Channel(int source) {
        this.source = source;
    }

    @Nullable
    static Channel create() {
        int[] id = new int[1];
        AL10.alGenSources(id);
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(id[0]) : null;
    }

    public void destroy() {
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
        Library.forget(source);
    }

    /** No buffer is attached (nothing is decoded): the channel only counts as playing until stopped. */
    public void play() {
        playing = true;
    }

    public void stop() {
        playing = false;
        AL10.alSourceStop(source);
    }

    public boolean stopped() {
        return !playing;
    }

    public void setPitch(float pitch) {
        AL10.alSourcef(source, AL10.AL_PITCH, pitch);
    }

    public void setLooping(boolean looping) {
        AL10.alSourcei(source, AL10.AL_LOOPING, looping ? 1 : 0);
    }

    public void setVolume(float volume) {
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    public void disableAttenuation() {
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
    }

    public void linearAttenuation(float distance) {
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, distance);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
    }

    public void setRelative(boolean relative) {
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, relative ? 1 : 0);
    }

    public void setSelfPosition(Vec3 pos) {
        AL10.alSource3f(source, AL10.AL_POSITION, (float) pos.x, (float) pos.y, (float) pos.z);
    }

    // Host read-back (not in the game): the source id, its AL_GAIN, and the low-pass HF gain attached as its direct filter.
    public int source() {
        return source;
    }

    public float gain() {
        return AL10.alGetSourcef(source, AL10.AL_GAIN);
    }

    /** AL_LOWPASS_GAINHF of the filter last set as this source's AL_DIRECT_FILTER (as copied then), or NaN when none. */
    public float lowPassGain() {
        return Library.lowPass(source);
    }
}
