// Stand-in for Minecraft's SoundEngine (net.minecraft.client.sounds): plays, ticks and stops sounds on real (silent) OpenAL sources.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundEngine.class);
    /** Nothing is decoded, so a plain one-shot sound "lasts" this many ticks; looping and ticked sounds last until stopped. */
    private static final int ONE_SHOT_TICKS = 20;
    private final SoundManager soundManager;
    private final Library library = new Library();
    private final ChannelAccess channelAccess = new ChannelAccess(library);
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final Map<SoundInstance, Integer> soundDeleteTime = new HashMap<>();
    private final Set<ResourceLocation> warned = new HashSet<>();
    private boolean loaded;
    private int tickCount;

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void reload() {
        destroy();
        library.init();
        loaded = true;
        LOGGER.info("Sound engine started");
        ModLoader.postEvent(new SoundEngineLoadEvent(this));
    }

    public void destroy() {
        if (loaded) {
            stopAll();
            library.cleanup();
            loaded = false;
        }
    }

    public void play(SoundInstance sound) {
        // Starts the engine on first use. The game's engine ignores play calls until it is loaded.
        if (!loaded) reload();
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance instance = event.getSound();
        if (instance == null || !instance.canPlaySound()) return;
        ResourceLocation location = instance.getLocation();
        Boolean stream = soundManager.streamed(location);
        if (stream == null) {
            if (warned.add(location)) LOGGER.warn("Unable to play unknown soundEvent: {}", location);
            return;
        }
        float volume = calculateVolume(instance);
        float pitch = calculatePitch(instance);
        if (volume == 0.0F && !instance.canStartSilent()) {
            LOGGER.debug("Skipped playing sound {}, volume was zero.", location);
            return;
        }
        ChannelAccess.ChannelHandle handle = channelAccess.createHandle(stream);
        if (handle == null) {
            LOGGER.warn("Failed to create new sound handle");
            return;
        }
        float range = Math.max(instance.getVolume(), 1.0F) * 16.0F;
        Vec3 pos = new Vec3(instance.getX(), instance.getY(), instance.getZ());
        soundDeleteTime.put(instance, tickCount + ONE_SHOT_TICKS);
        instanceToChannel.put(instance, handle);
        if (instance instanceof TickableSoundInstance tickable) tickingSounds.add(tickable);
        handle.execute(channel -> {
            channel.setPitch(pitch);
            channel.setVolume(volume);
            if (instance.getAttenuation() == SoundInstance.Attenuation.LINEAR) channel.linearAttenuation(range);
            else channel.disableAttenuation();
            channel.setLooping(instance.isLooping() && !stream);
            channel.setSelfPosition(pos);
            channel.setRelative(instance.isRelative());
            channel.play();
            NeoForge.EVENT_BUS.post(stream ? new PlayStreamingSourceEvent(this, instance, channel)
                    : new PlaySoundSourceEvent(this, instance, channel));
        });
    }

    public void tick(boolean paused) {
        if (paused || !loaded) return;
        tickCount++;
        for (TickableSoundInstance sound : List.copyOf(tickingSounds)) {
            if (!sound.canPlaySound()) {
                stop(sound);
                continue;
            }
            sound.tick();
            if (sound.isStopped()) {
                stop(sound);
                continue;
            }
            ChannelAccess.ChannelHandle handle = instanceToChannel.get(sound);
            if (handle == null) continue;
            float volume = calculateVolume(sound);
            float pitch = calculatePitch(sound);
            Vec3 pos = new Vec3(sound.getX(), sound.getY(), sound.getZ());
            handle.execute(channel -> {
                channel.setVolume(volume);
                channel.setPitch(pitch);
                channel.setSelfPosition(pos);
            });
        }
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it = instanceToChannel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = it.next();
            SoundInstance sound = entry.getKey();
            boolean oneShot = !sound.isLooping() && !(sound instanceof TickableSoundInstance);
            if (oneShot && soundDeleteTime.getOrDefault(sound, 0) <= tickCount) entry.getValue().execute(Channel::stop);
            if (entry.getValue().isStopped()) {
                entry.getValue().release();
                it.remove();
                soundDeleteTime.remove(sound);
                tickingSounds.remove(sound);
            }
        }
    }

    /**
     * Stops, releases and forgets the sound at once, so isActive turns false immediately. The game
     * only stops the channel and leaves the removal to the next tick.
     */
    public void stop(SoundInstance sound) {
        ChannelAccess.ChannelHandle handle = instanceToChannel.remove(sound);
        if (handle != null) {
            handle.execute(Channel::stop);
            handle.release();
        }
        soundDeleteTime.remove(sound);
        tickingSounds.remove(sound);
    }

    public void stopAll() {
        if (!loaded) return;
        instanceToChannel.values().forEach(handle -> handle.execute(Channel::stop));
        channelAccess.clear();
        instanceToChannel.clear();
        tickingSounds.clear();
        soundDeleteTime.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return loaded && instanceToChannel.containsKey(sound);
    }

    /**
     * Clamps only the instance's own volume. The game also multiplies by the player's volume
     * setting for the sound's source before clamping.
     */
    private static float calculateVolume(SoundInstance sound) {
        return Math.clamp(sound.getVolume(), 0.0F, 1.0F);
    }

    private static float calculatePitch(SoundInstance sound) {
        return Math.clamp(sound.getPitch(), 0.5F, 2.0F);
    }

    /** Host read-back (not in the game): one playing sound, with its source's AL_GAIN and low-pass HF gain (NaN: no filter). */
    public record Playing(SoundInstance sound, int source, float gain, float lowPass) {
        @Override
        public String toString() {
            return String.format(java.util.Locale.ROOT, "%s src %d gain %.3f%s", sound.getLocation(), source, gain,
                    Float.isNaN(lowPass) ? "" : String.format(java.util.Locale.ROOT, " lowpass %.3f", lowPass));
        }
    }

    public List<Playing> playing() {
        List<Playing> list = new ArrayList<>();
        instanceToChannel.forEach((sound, handle) -> handle.execute(channel ->
                list.add(new Playing(sound, channel.source(), channel.gain(), channel.lowPassGain()))));
        return list;
    }
}
