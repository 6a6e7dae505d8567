/*
 * Defines the mod's sound events as constants. Each one is created once, when the class loads,
 * from an id that Hoarfrost.id builds from the given path.
 */
package com.galtaria.hoarfrost.client.sound;

import com.galtaria.hoarfrost.Hoarfrost;

import net.minecraft.sounds.SoundEvent;

public final class HoarfrostSounds {
    public static final SoundEvent BREEZE = event("ambient.breeze");
    public static final SoundEvent WIND = event("ambient.wind");
    public static final SoundEvent STORM = event("ambient.storm");
    public static final SoundEvent HOWL = event("ambient.howl");
    public static final SoundEvent GUST = event("ambient.gust");
    public static final SoundEvent STEP_POWDER = event("step.snow.powder");
    public static final SoundEvent STEP_PACKED = event("step.snow.packed");

    private HoarfrostSounds() {
    }

    private static SoundEvent event(String path) {
        // Variable-range events have a hearing range that follows the playing volume instead of a
        // fixed distance.
        return SoundEvent.createVariableRangeEvent(Hoarfrost.id(path));
    }
}
