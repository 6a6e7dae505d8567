// Stand-in for NeoForge's CustomizeGuiOverlayEvent.DebugText: the F3 screen's left and right text lines.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import net.neoforged.bus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> right;

        public DebugText(ArrayList<String> left, ArrayList<String> right) {
            this.right = right;
        }

        public ArrayList<String> getRight() {
            return right;
        }
    }
}
