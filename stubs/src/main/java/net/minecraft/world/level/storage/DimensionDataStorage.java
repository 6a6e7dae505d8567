// Stand-in for Minecraft's DimensionDataStorage (net.minecraft.world.level.storage): only the members Hoarfrost and the host use.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved data of one dimension, kept as <name>.dat files in the data folder (in memory only when the folder is null). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(File dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && dataFolder != null) {
            try {
                CompoundTag root = NbtIo.read(getDataFile(name).toPath());
                if (root != null) {
                    data = factory.deserializer().apply(root.getCompound("data"), registries);
                    cache.put(name, data);
                }
            } catch (IOException e) {
                // Vanilla logs a failed load and returns null; this stub throws it as an
                // UncheckedIOException.
                throw new java.io.UncheckedIOException("Could not load data " + name, e);
            }
        }
        return (T) data;
    }


    public File getDataFile(String name) { return new File(dataFolder, name + ".dat"); }

    /** Writes every dirty entry. */
    public void save() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
