// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): only the members Hoarfrost and the host use.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16f, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }
    /** How far the sound carries at this volume. */
    public float getRange(float volume) { return newSystem ? range : volume > 1f ? 16f * volume : 16f; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
