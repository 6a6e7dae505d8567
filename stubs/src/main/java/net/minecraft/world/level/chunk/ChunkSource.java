// Stand-in for Minecraft's ChunkSource (net.minecraft.world.level.chunk): only the members Hoarfrost and the host use.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.WorldStore;

/** Answers which chunks are loaded: those of the store's loaded area. */
public class ChunkSource {
    protected final WorldStore store;

    public ChunkSource(WorldStore store) { this.store = store; }

    public boolean hasChunk(int chunkX, int chunkZ) { return store.hasChunk(chunkX, chunkZ); }
}
