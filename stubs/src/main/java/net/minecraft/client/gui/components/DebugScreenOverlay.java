// Stand-in for Minecraft's DebugScreenOverlay (net.minecraft.client.gui.components): the F3 toggle (no drawing).
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() { return renderDebug; }

    public void toggleOverlay() { renderDebug = !renderDebug; }
}
