// Stand-in for NeoForge's PlaySoundEvent: fired before a sound plays; listeners may replace or drop it.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import org.jetbrains.annotations.Nullable;

/**
 * No original sound is kept, so this stub has no getOriginalSound, unlike NeoForge's event.
 */
public class PlaySoundEvent extends SoundEvent {
    private final String name;
    private @Nullable SoundInstance sound;

    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        super(engine);
        this.sound = sound;
        this.name = sound.getLocation().getPath();
    }

    public String getName() {
        return name;
    }

    public @Nullable SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance sound) {
        this.sound = sound;
    }
}
