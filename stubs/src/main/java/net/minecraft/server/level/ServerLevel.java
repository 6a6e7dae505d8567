// Stand-in for Minecraft's ServerLevel (net.minecraft.server.level): only the members Hoarfrost and the host use.
package net.minecraft.server.level;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server's view of a dimension. {@code new ServerLevel(server, Level.OVERWORLD, store)}; the server may be null
 * (then saved data stays in memory). Saved data lives in the world folder's data/ (overworld) or
 * dimensions/ns/path/data/.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ChunkSource chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, WorldStore store) {
        super(dimension, store, false);
        this.server = server;
        this.chunkSource = new ChunkSource(store);
        File data = null;
        if (server != null) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            Path folder = dimension == Level.OVERWORLD ? root
                    : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
            data = folder.resolve("data").toFile();
            server.addLevel(this);
        }
        this.dataStorage = new DimensionDataStorage(data, new HolderLookup.Provider() {});
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public ChunkSource getChunkSource() { return chunkSource; }
    @Override public List<ServerPlayer> players() { return players; }

    /** Adds a spawned entity (EntityJoinLevelEvent may cancel it). */
    public boolean addFreshEntity(Entity entity) { return addEntityChecked(entity); }
    /** Adds a player that joins this level (EntityJoinLevelEvent may cancel it). */
    public void addNewPlayer(ServerPlayer player) { if (addEntityChecked(player)) players.add(player); }
    public void removePlayerImmediately(ServerPlayer player) { players.remove(player); entities.remove(player); }

    /** Vanilla's /weather: clear for clearTime ticks, or rain/thunder for weatherTime ticks. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        var data = getLevelData();
        data.setClearWeatherTime(clearTime);
        data.setRainTime(weatherTime);
        data.setThunderTime(weatherTime);
        data.setRaining(raining);
        data.setThundering(thundering);
    }
    public void setDayTime(long time) { getLevelData().setDayTime(time); }

    /** One server tick: the shared clock and weather, then this level's entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        store.tick();
        tickEntities();
        players.removeIf(Entity::isRemoved);
    }
}
