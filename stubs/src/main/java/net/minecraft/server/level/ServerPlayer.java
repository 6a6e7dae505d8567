// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): only the members Hoarfrost and the host use.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

/** {@code new ServerPlayer(level)}, then {@code level.addNewPlayer(player)}. */
public class ServerPlayer extends Player {
    private final ServerLevel serverLevel;

    public ServerPlayer(ServerLevel level) {
        super(level);
        this.serverLevel = level;
    }

    public ServerLevel serverLevel() { return serverLevel; }
}
