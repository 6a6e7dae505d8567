// Stand-in for Minecraft's LevelResource (net.minecraft.world.level.storage): only the members Hoarfrost and the host use.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
