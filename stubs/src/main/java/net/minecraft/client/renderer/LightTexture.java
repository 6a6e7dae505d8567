// Stand-in for Minecraft's LightTexture (net.minecraft.client.renderer): lightmap on/off state, its sky-darken input and light packing.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LightTexture implements AutoCloseable {
    private float skyDarken = 1.0F;

    /** Recomputes the lightmap inputs for the frame: reads the client level's sky darkening, as the game does. */
    public void updateLightTexture(float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) skyDarken = level.getSkyDarken(1.0F);
    }

    /** The sky darkening the last update read. */
    public float skyDarken() { return skyDarken; }

    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() { }

    @Override
    public void close() {}
}
