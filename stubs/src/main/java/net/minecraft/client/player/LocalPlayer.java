// Stand-in for Minecraft's LocalPlayer (net.minecraft.client.player): only the members Hoarfrost and the host use.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** {@code new LocalPlayer(level)}, then {@code level.addEntity(player)} and minecraft.player = it. */
public class LocalPlayer extends Player {
    public final ClientLevel clientLevel;

    public LocalPlayer(ClientLevel level) {
        super(level);
        this.clientLevel = level;
    }
}
