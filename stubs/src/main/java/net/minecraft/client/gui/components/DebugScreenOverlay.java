// Stand-in for Minecraft's DebugScreenOverlay (net.minecraft.client.gui.components): the F3 toggle and its text lines (no drawing).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() { return renderDebug; }

    public void toggleOverlay() { renderDebug = !renderDebug; }

    /** The right-hand F3 lines as the overlay would draw them (after CustomizeGuiOverlayEvent.DebugText); empty when hidden. */
    public List<String> getSystemInformation() {
        if (!renderDebug) return List.of();
        CustomizeGuiOverlayEvent.DebugText event = new CustomizeGuiOverlayEvent.DebugText(new ArrayList<>(), new ArrayList<>());
        NeoForge.EVENT_BUS.post(event);
        return List.copyOf(event.getRight());
    }
}
