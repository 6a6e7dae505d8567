// Part of the stand-in game host: generates the two dimensions and keeps their block changes, clock and weather in the world folder.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/**
 * The overworld: x from -80 to 79 and z likewise; west of x = 0 snowy plains (temperature 0), east of it plains (0.8);
 * gentle hills around y 64. Landmarks (column x, z): spawn -24, 0; oak tree -30, -12 (and a warm one 24, -12);
 * cobblestone wall x -18, z -6..6, two high; hut -45..-39 by -5..1 (door on the south side at -42, 1); fence post -14, 10;
 * lamp (two fences and a torch) -10, 10; pond centred -26, 16, radius 3. The nether: a stone floor at y 32 and ceiling
 * at y 100, spawn 0, 0. Block changes made in play are kept as differences from the generated world.
 */
final class GameWorld {
    static final int R = 80, NETHER_FLOOR = 32;
    static final Biome SNOWY = new Biome(true, 0.0F, 0x7FA1FF, 0xC0D8FF, 0x80B497, 0x60A17B);
    static final Biome PLAINS = new Biome(true, 0.8F, 0x78A7FF, 0xC0D8FF, 0x91BD59, 0x77AB2F);
    static final Biome NETHER_WASTES = new Biome(false, 2.0F, 0x6EB1FF, 0x330808, 0xBFB755, 0xAEA42A);
    /** Flattened pads around the landmarks: x0, z0, x1, z1 (inclusive), levelled at the natural height of their centre. */
    private static final int[][] PADS = {{-27, -3, -21, 3}, {-33, -15, -27, -9}, {21, -15, 27, -9}, {-19, -7, -17, 7},
            {-46, -6, -38, 2}, {-16, 8, -8, 12}, {-31, 11, -21, 21}};

    private GameWorld() { }

    static int natural(int x, int z) {
        // The three waves sum to at most 4 in size, so natural heights stay between y 60 and 68.
        return 64 + (int) Math.round(1.6 * Math.sin(x * 0.09) + 1.4 * Math.cos(z * 0.07) + Math.sin((x + z) * 0.05));
    }

    /** The surface height (y of the top ground block) of a column. */
    static int ground(int x, int z) {
        for (int[] p : PADS)
            if (x >= p[0] && x <= p[2] && z >= p[1] && z <= p[3]) return natural((p[0] + p[2]) / 2, (p[1] + p[3]) / 2);
        return natural(x, z);
    }

    static WorldStore overworld() {
        WorldStore w = new WorldStore(DimensionType.OVERWORLD);
        w.setDefaultBiome(Holder.direct(PLAINS));
        w.fillBiome(-R, -R, -1, R - 1, Holder.direct(SNOWY));
        w.fillBiome(0, -R, R - 1, R - 1, Holder.direct(PLAINS));
        w.setLoadedArea(-R >> 4, -R >> 4, (R - 1) >> 4, (R - 1) >> 4);
        BlockState stone = Blocks.STONE.defaultBlockState(), dirt = Blocks.DIRT.defaultBlockState(), grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int x = -R; x < R; x++)
            for (int z = -R; z < R; z++) {
                int h = ground(x, z);
                w.fill(x, 40, z, x, h - 4, z, stone);
                w.fill(x, h - 3, z, x, h - 1, z, dirt);
                w.fill(x, h, z, x, h, z, grass);
            }
        tree(w, -30, -12);
        tree(w, 24, -12);
        int g = ground(-18, 0);
        w.fill(-18, g + 1, -6, -18, g + 2, 6, Blocks.COBBLESTONE_WALL.defaultBlockState());
        g = ground(-42, -2);
        BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
        w.fill(-45, g + 1, -5, -39, g + 3, 1, planks);
        w.fill(-44, g + 1, -4, -40, g + 3, 0, Blocks.AIR.defaultBlockState());
        w.fill(-42, g + 1, 1, -42, g + 2, 1, Blocks.AIR.defaultBlockState());
        w.fill(-46, g + 4, -6, -38, g + 4, 2, Blocks.STONE_SLAB.defaultBlockState());
        g = ground(-14, 10);
        w.fill(-14, g + 1, 10, -14, g + 1, 10, Blocks.OAK_FENCE.defaultBlockState());
        w.fill(-10, g + 1, 10, -10, g + 2, 10, Blocks.OAK_FENCE.defaultBlockState());
        w.fill(-10, g + 3, 10, -10, g + 3, 10, Blocks.TORCH.defaultBlockState());
        g = ground(-26, 16);
        for (int x = -29; x <= -23; x++)
            for (int z = 13; z <= 19; z++)
                if ((x + 26) * (x + 26) + (z - 16) * (z - 16) <= 9) w.fill(x, g - 1, z, x, g, z, Blocks.WATER.defaultBlockState());
        return w;
    }

    private static void tree(WorldStore w, int x, int z) {
        int g = ground(x, z);
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
        w.fill(x - 2, g + 4, z - 2, x + 2, g + 5, z + 2, leaves);
        w.fill(x - 1, g + 6, z - 1, x + 1, g + 7, z + 1, leaves);
        w.fill(x, g, z, x, g, z, Blocks.DIRT.defaultBlockState());
        w.fill(x, g + 1, z, x, g + 6, z, Blocks.OAK_LOG.defaultBlockState());
    }

    static WorldStore nether() {
        WorldStore w = new WorldStore(DimensionType.NETHER);
        w.setDefaultBiome(Holder.direct(NETHER_WASTES));
        w.setLoadedArea(-2, -2, 1, 1);
        BlockState stone = Blocks.STONE.defaultBlockState();
        w.fill(-32, 28, -32, 31, NETHER_FLOOR, 31, stone);
        w.fill(-32, 100, -32, 31, 104, 31, stone);
        for (int i = -24; i <= 24; i += 12) w.fill(i, 98, i, i + 1, 99, i + 1, Blocks.GLOWSTONE.defaultBlockState());
        return w;
    }

    /** The state a command names: "snow", "minecraft:snow[layers=3]". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(bracket < 0 ? text : text.substring(0, bracket)));
        if (block == null) throw new IllegalArgumentException("Unknown block " + text);
        BlockState state = block.defaultBlockState();
        if (bracket >= 0)
            for (String kv : text.substring(bracket + 1, text.lastIndexOf(']')).split(",")) {
                String[] p = kv.split("=");
                Property prop = block.getStateDefinition().getProperty(p[0].trim());
                if (prop == null) throw new IllegalArgumentException("Unknown property " + p[0]);
                Comparable value = null;
                for (Object v : prop.getPossibleValues()) if (prop.getName((Comparable) v).equals(p[1].trim())) value = (Comparable) v;
                if (value == null) throw new IllegalArgumentException("Bad value " + kv);
                state = state.setValue(prop, value);
            }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static String name(BlockState state) {
        StringBuilder s = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            List<String> parts = new ArrayList<>();
            state.getValues().forEach((p, v) -> parts.add(p.getName() + "=" + ((Property) p).getName((Comparable) v)));
            s.append('[').append(String.join(",", parts)).append(']');
        }
        return s.toString();
    }

    /** Writes the blocks that differ from a freshly generated world, one "x y z state" a line. */
    static void saveChanges(WorldStore live, WorldStore fresh, int r, int minY, int maxY, Path file) throws IOException {
        try (Writer out = Files.newBufferedWriter(file)) {
            for (int x = -r; x < r; x++)
                for (int z = -r; z < r; z++)
                    for (int y = minY; y <= maxY; y++) {
                        BlockState a = live.getBlockState(x, y, z);
                        // States are compared by identity. This holds because each block state is
                        // one shared instance, as in Minecraft.
                        if (a != fresh.getBlockState(x, y, z)) out.write(x + " " + y + " " + z + " " + name(a) + "\n");
                    }
        }
    }

    static void loadChanges(WorldStore store, Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) store.setBlock(new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])), parse(p[3]), 0);
        }
    }

    /**
     * Unlike Minecraft, which keeps these values as NBT in level.dat, this host writes them as
     * text properties under the given prefix.
     */
    static void saveData(LevelData d, float rain, float thunder, Properties out, String prefix) {
        out.setProperty(prefix + "gameTime", "" + d.getGameTime());
        out.setProperty(prefix + "dayTime", "" + d.getDayTime());
        out.setProperty(prefix + "raining", "" + d.isRaining());
        out.setProperty(prefix + "thundering", "" + d.isThundering());
        out.setProperty(prefix + "rainTime", "" + d.getRainTime());
        out.setProperty(prefix + "thunderTime", "" + d.getThunderTime());
        out.setProperty(prefix + "clearWeatherTime", "" + d.getClearWeatherTime());
        out.setProperty(prefix + "rainLevel", "" + rain);
        out.setProperty(prefix + "thunderLevel", "" + thunder);
    }

    /** Restores what saveData wrote; returns {rainLevel, thunderLevel}, or null when nothing was saved. */
    static float[] loadData(LevelData d, Properties in, String prefix) {
        if (in.getProperty(prefix + "gameTime") == null) return null;
        d.setGameTime(Long.parseLong(in.getProperty(prefix + "gameTime")));
        d.setDayTime(Long.parseLong(in.getProperty(prefix + "dayTime")));
        d.setRaining(Boolean.parseBoolean(in.getProperty(prefix + "raining")));
        d.setThundering(Boolean.parseBoolean(in.getProperty(prefix + "thundering")));
        d.setRainTime(Integer.parseInt(in.getProperty(prefix + "rainTime")));
        d.setThunderTime(Integer.parseInt(in.getProperty(prefix + "thunderTime")));
        d.setClearWeatherTime(Integer.parseInt(in.getProperty(prefix + "clearWeatherTime")));
        return new float[] {Float.parseFloat(in.getProperty(prefix + "rainLevel")), Float.parseFloat(in.getProperty(prefix + "thunderLevel"))};
    }

    static Properties read(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) try (Reader in = Files.newBufferedReader(file)) { p.load(in); }
        return p;
    }
}
