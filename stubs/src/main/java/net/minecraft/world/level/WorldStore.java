// Stand-in helper with no vanilla counterpart: the one block, biome, light, clock and weather store that a
// dimension's ServerLevel and ClientLevel views share (the integrated server and the client see the same blocks).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

/**
 * Usage (host): {@code WorldStore store = new WorldStore(DimensionType.OVERWORLD);} then set blocks with
 * {@link #setBlock}, biomes with {@link #setBiome}/{@link #fillBiome}, and make the views
 * {@code new ServerLevel(server, Level.OVERWORLD, store)} and {@code new ClientLevel(Level.OVERWORLD, store)}.
 * The clock and weather advance with {@link #tick()} (ServerLevel.tick calls it). Reads and writes are synchronized;
 * views are told of a change after the store's lock is released.
 */
public class WorldStore implements BlockAndTintGetter {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private final DimensionType type;
    private final Long2ObjectOpenHashMap<BlockState[]> sections = new Long2ObjectOpenHashMap<>();
    private final Map<Heightmap.Types, Long2IntOpenHashMap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Long2IntOpenHashMap lightTops = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomes = new Long2ObjectOpenHashMap<>();
    private Holder<Biome> defaultBiome = Holder.direct(new Biome(true, 0.8F));
    private final Long2ByteOpenHashMap blockLight = new Long2ByteOpenHashMap();
    private final LongOpenHashSet emitters = new LongOpenHashSet();
    private boolean lightDirty;
    private final List<Level> views = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final LevelData levelData = new LevelData();
    private final RandomSource random = RandomSource.create();
    float rainLevel, oRainLevel, thunderLevel, oThunderLevel;
    private int minChunkX = Integer.MAX_VALUE, minChunkZ = Integer.MAX_VALUE, maxChunkX = Integer.MIN_VALUE, maxChunkZ = Integer.MIN_VALUE;
    private boolean fixedArea;
    private int biomeBlend = 2;

    public WorldStore(DimensionType type) {
        this.type = type;
        for (Heightmap.Types t : Heightmap.Types.values()) heightmaps.put(t, new Long2IntOpenHashMap());
    }

    public DimensionType dimensionType() { return type; }
    public LevelData getLevelData() { return levelData; }
    @Override public int getMinBuildHeight() { return type.minY(); }
    @Override public int getHeight() { return type.height(); }
    void addView(Level level) { views.add(level); }

    // Blocks ------------------------------------------------------------------------------------------

    private static long sectionKey(int x, int y, int z) { return BlockPos.asLong(x >> 4, y >> 4, z >> 4); }
    private static long column(int x, int z) { return ChunkPos.asLong(x, z); }

    public synchronized BlockState getBlockState(int x, int y, int z) {
        BlockState[] s = sections.get(sectionKey(x, y, z));
        BlockState state = s == null ? null : s[(y & 15) << 8 | (z & 15) << 4 | (x & 15)];
        return state == null ? AIR : state;
    }
    @Override public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }

    /** Puts the state, tells every view (ClientLevel.sendBlockUpdated) and returns the old state; null when nothing changed. */
    public BlockState setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old;
        synchronized (this) { old = put(pos, state); }
        if (old == null) return null;
        BlockPos at = pos.immutable();
        for (Level view : views) view.storeChanged(at, old, state, flags);
        return old;
    }

    private BlockState put(BlockPos pos, BlockState state) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (isOutsideBuildHeight(y)) return null;
        long key = sectionKey(x, y, z);
        BlockState[] s = sections.get(key);
        if (s == null) {
            if (state.isAir()) return null;
            sections.put(key, s = new BlockState[4096]);
        }
        int i = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        BlockState old = s[i] == null ? AIR : s[i];
        if (old == state) return null;
        s[i] = state.isAir() ? null : state;
        long col = column(x, z);
        for (Long2IntOpenHashMap map : heightmaps.values()) map.remove(col);
        lightTops.remove(col);
        if (old.getLightEmission() != state.getLightEmission() || old.getLightBlock(this, pos) != state.getLightBlock(this, pos)) {
            lightDirty = true;
            if (state.getLightEmission() > 0) emitters.add(pos.asLong()); else emitters.remove(pos.asLong());
        }
        if (!fixedArea && !state.isAir()) {
            minChunkX = Math.min(minChunkX, x >> 4); maxChunkX = Math.max(maxChunkX, x >> 4);
            minChunkZ = Math.min(minChunkZ, z >> 4); maxChunkZ = Math.max(maxChunkZ, z >> 4);
        }
        return old;
    }

    /** Fills a box (inclusive corners) without telling the views: for building a world before play. */
    public synchronized void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) put(p.set(x, y, z), state);
    }

    // Heightmaps and light ----------------------------------------------------------------------------

    /** The y above the highest block the heightmap stands on (the minimum build height when none). */
    public synchronized int getHeight(Heightmap.Types type, int x, int z) {
        Long2IntOpenHashMap cache = heightmaps.get(type);
        long col = column(x, z);
        if (cache.containsKey(col)) return cache.get(col);
        int h = scanDown(x, z, type.isOpaque());
        cache.put(col, h);
        return h;
    }

    private int scanDown(int x, int z, java.util.function.Predicate<BlockState> stop) {
        for (int sy = (getMaxBuildHeight() - 1) >> 4; sy >= getMinBuildHeight() >> 4; sy--) {
            BlockState[] s = sections.get(BlockPos.asLong(x >> 4, sy, z >> 4));
            if (s == null) continue;
            for (int ly = 15; ly >= 0; ly--) {
                BlockState state = s[ly << 8 | (z & 15) << 4 | (x & 15)];
                if (state != null && stop.test(state)) return (sy << 4) + ly + 1;
            }
        }
        return getMinBuildHeight();
    }

    @Override public synchronized int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY ? skyLight(pos.getX(), pos.getY(), pos.getZ()) : blockLight(pos);
    }

    /** Sky light straight down the column: 15 under open sky, less one per leaf or water block passed, 0 under an opaque block. */
    private int skyLight(int x, int y, int z) {
        if (!type.hasSkyLight()) return 0;
        long col = column(x, z);
        int top;
        if (lightTops.containsKey(col)) top = lightTops.get(col);
        else lightTops.put(col, top = scanDown(x, z, s -> s.getLightBlock(this, BlockPos.ZERO) > 0));
        int light = 15;
        for (int yy = top - 1; yy >= y && light > 0; yy--) light -= getBlockState(x, yy, z).getLightBlock(this, BlockPos.ZERO);
        return Math.max(0, light);
    }

    private int blockLight(BlockPos pos) {
        if (lightDirty) relight();
        return blockLight.get(pos.asLong());
    }

    /** Floods block light out of every emitter, losing one level a block (more through leaves and water; opaque blocks stop it). */
    private void relight() {
        lightDirty = false;
        blockLight.clear();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (long e : emitters) {
            BlockPos at = BlockPos.of(e);
            int emission = getBlockState(at).getLightEmission();
            if (emission <= blockLight.get(e)) continue;
            blockLight.put(e, (byte) emission);
            queue.enqueue(e);
            while (!queue.isEmpty()) {
                long c = queue.dequeueLong();
                int level = blockLight.get(c);
                BlockPos from = BlockPos.of(c);
                for (Direction d : Direction.values()) {
                    p.set(from.getX() + d.getStepX(), from.getY() + d.getStepY(), from.getZ() + d.getStepZ());
                    if (isOutsideBuildHeight(p.getY())) continue;
                    int next = level - Math.max(1, getBlockState(p).getLightBlock(this, p));
                    long n = p.asLong();
                    if (next > blockLight.get(n)) {
                        blockLight.put(n, (byte) next);
                        queue.enqueue(n);
                    }
                }
            }
        }
    }

    // Biomes ------------------------------------------------------------------------------------------

    public synchronized Holder<Biome> getBiome(int x, int z) {
        Holder<Biome> b = biomes.get(column(x, z));
        return b == null ? defaultBiome : b;
    }
    public synchronized void setDefaultBiome(Holder<Biome> biome) { defaultBiome = biome; }
    public synchronized void setBiome(int x, int z, Holder<Biome> biome) { biomes.put(column(x, z), biome); }
    /** Sets the biome of every column of the rectangle (inclusive corners). */
    public synchronized void fillBiome(int x0, int z0, int x1, int z1, Holder<Biome> biome) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) setBiome(x, z, biome);
    }

    /** Averages the resolver's colour over the columns within the blend radius, channel by channel. */
    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int dx = -biomeBlend; dx <= biomeBlend; dx++)
            for (int dz = -biomeBlend; dz <= biomeBlend; dz++) {
                int x = pos.getX() + dx, z = pos.getZ() + dz;
                int c = resolver.getColor(getBiome(x, z).value(), x, z);
                r += c >> 16 & 255; g += c >> 8 & 255; b += c & 255; n++;
            }
        return (r / n & 255) << 16 | (g / n & 255) << 8 | b / n & 255;
    }

    // Loaded chunks -----------------------------------------------------------------------------------

    /** Fixes the loaded area to these chunks (inclusive); otherwise it is the chunks that hold blocks. */
    public synchronized void setLoadedArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.minChunkX = minChunkX; this.minChunkZ = minChunkZ; this.maxChunkX = maxChunkX; this.maxChunkZ = maxChunkZ;
        fixedArea = true;
    }
    public synchronized boolean hasChunk(int cx, int cz) {
        return cx >= minChunkX && cx <= maxChunkX && cz >= minChunkZ && cz <= maxChunkZ;
    }

    // Clock and weather -------------------------------------------------------------------------------

    /** One game tick: the clocks, vanilla's weather cycle and the rain and thunder levels easing 0.01 a tick. */
    public synchronized void tick() {
        LevelData d = levelData;
        d.setGameTime(d.getGameTime() + 1);
        if (d.daylightCycle) d.setDayTime(d.getDayTime() + 1);
        boolean weather = type.hasSkyLight() && !type.hasCeiling();
        if (weather && d.weatherCycle) {
            if (d.getClearWeatherTime() > 0) {
                d.setClearWeatherTime(d.getClearWeatherTime() - 1);
                d.setThunderTime(d.isThundering() ? 0 : 1);
                d.setRainTime(d.isRaining() ? 0 : 1);
                d.setThundering(false);
                d.setRaining(false);
            } else {
                int t = d.getThunderTime();
                if (t > 0) { if (--t == 0) d.setThundering(!d.isThundering()); }
                else t = d.isThundering() ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                d.setThunderTime(t);
                int r = d.getRainTime();
                if (r > 0) { if (--r == 0) d.setRaining(!d.isRaining()); }
                else r = d.isRaining() ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                d.setRainTime(r);
            }
        }
        oThunderLevel = thunderLevel;
        thunderLevel = weather ? Mth.clamp(thunderLevel + (d.isThundering() ? 0.01F : -0.01F), 0F, 1F) : 0F;
        oRainLevel = rainLevel;
        rainLevel = weather ? Mth.clamp(rainLevel + (d.isRaining() ? 0.01F : -0.01F), 0F, 1F) : 0F;
    }
}
