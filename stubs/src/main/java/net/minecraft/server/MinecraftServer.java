// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): only the members Hoarfrost and the host use.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: a world folder and its levels (ServerLevel registers itself on creation). */
public class MinecraftServer {
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(Path worldDirectory) { this.worldDirectory = worldDirectory; }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    /** Writes the dirty saved data of every level. */
    public void saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
