// Stand-in for Minecraft's ClientChunkCache (net.minecraft.client.multiplayer): only the members Hoarfrost and the host use.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(WorldStore store) { super(store); }
}
