// Stand-in for Minecraft's DeltaTracker (net.minecraft.client): the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A fixed partial tick (the host builds one per frame). */
    record DefaultValue(float value) implements DeltaTracker {
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }
    }
}
