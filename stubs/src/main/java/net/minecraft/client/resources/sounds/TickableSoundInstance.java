// Stand-in for Minecraft's TickableSoundInstance (net.minecraft.client.resources.sounds): a sound the engine ticks.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
