// Stand-in for NeoForge's client sound events base (net.neoforged.neoforge.client.event.sound.SoundEvent).
package net.neoforged.neoforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.neoforged.bus.api.Event;

public abstract class SoundEvent extends Event {
    /**
     * The engine argument is dropped, so this stub has no getEngine, unlike NeoForge's SoundEvent.
     */
    protected SoundEvent(SoundEngine engine) {
    }

    /** A sound that got its source (channel) and is about to play. */
    public abstract static class SoundSourceEvent extends SoundEvent {
        private final SoundInstance sound;
        private final Channel channel;
        private final String name;

        protected SoundSourceEvent(SoundEngine engine, SoundInstance sound, Channel channel) {
            super(engine);
            this.sound = sound;
            this.channel = channel;
            this.name = sound.getLocation().getPath();
        }

        public SoundInstance getSound() {
            return sound;
        }

        public Channel getChannel() {
            return channel;
        }

        public String getName() {
            return name;
        }
    }
}
