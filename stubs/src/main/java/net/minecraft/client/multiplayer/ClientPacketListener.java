// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): only the packet handler the host delivers.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientboundExplodePacket;

/** The client's end of the connection; the host hands it the packets it sends in memory. */
public class ClientPacketListener {
    private int explosions;

    /** The stand-in client has no particles or knockback to apply; it counts the explosion (mods hook here). */
    public void handleExplosion(ClientboundExplodePacket packet) {
        explosions++;
    }

    public int explosions() { return explosions; }
}
