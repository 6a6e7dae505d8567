// Stand-in for NeoForge's IPayloadContext: the receiving side of one payload delivery.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player the payload was sent to (in this in-memory network: the server's player object). */
    Player player();
}
