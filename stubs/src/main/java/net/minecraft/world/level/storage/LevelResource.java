// Stand-in for Minecraft's LevelResource (net.minecraft.world.level.storage): only the members Hoarfrost and the host use.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
