// Stand-in for Minecraft's Level (net.minecraft.world.level): only the members Hoarfrost and the host use.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** One side's view (server or client) of a dimension: blocks, light, biomes, clock and weather come from the shared WorldStore; entities are its own. */
public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    protected final WorldStore store;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, WorldStore store, boolean isClientSide) {
        this.dimension = dimension;
        this.store = store;
        this.isClientSide = isClientSide;
        store.addView(this);
    }

    public WorldStore store() { return store; }
    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return store.dimensionType(); }
    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public abstract ChunkSource getChunkSource();
    public abstract List<? extends Player> players();

    // Blocks ------------------------------------------------------------------------------------------
    @Override public BlockState getBlockState(BlockPos pos) { return store.getBlockState(pos); }
    @Override public int getMinBuildHeight() { return store.getMinBuildHeight(); }
    @Override public int getHeight() { return store.getHeight(); }
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return store.setBlock(pos, state, flags) != null; }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    /** Called on every view when the shared store changes. */
    void storeChanged(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        sendBlockUpdated(pos, oldState, newState, flags);
        if (oldState.getLightEmission() != newState.getLightEmission() || oldState.getLightBlock(this, pos) != newState.getLightBlock(this, pos)) lightChanged(pos);
    }
    /** The light around pos may have changed (an emitter or a light-blocking block came or went). */
    protected void lightChanged(BlockPos pos) {}
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public int getHeight(Heightmap.Types type, int x, int z) { return store.getHeight(type, x, z); }
    public boolean hasChunk(int chunkX, int chunkZ) { return store.hasChunk(chunkX, chunkZ); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public int getBrightness(LightLayer layer, BlockPos pos) { return store.getBrightness(layer, pos); }
    @Override public int getBlockTint(BlockPos pos, ColorResolver resolver) { return store.getBlockTint(pos, resolver); }
    /**
     * This stub ignores y, whereas Minecraft looks biomes up in three dimensions, so underground
     * biomes can differ from the surface.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return store.getBiome(pos.getX(), pos.getZ()); }

    // Clock and weather -------------------------------------------------------------------------------
    public LevelData getLevelData() { return store.getLevelData(); }
    public long getGameTime() { return store.getLevelData().getGameTime(); }
    public long getDayTime() { return store.getLevelData().getDayTime(); }
    public float getTimeOfDay(float partialTick) { return dimensionType().timeOfDay(getDayTime()); }
    public float getRainLevel(float partialTick) { return Mth.lerp(partialTick, store.oRainLevel, store.rainLevel); }
    public float getThunderLevel(float partialTick) { return Mth.lerp(partialTick, store.oThunderLevel, store.thunderLevel) * getRainLevel(partialTick); }
    public void setRainLevel(float level) { store.oRainLevel = store.rainLevel = Mth.clamp(level, 0F, 1F); }
    public void setThunderLevel(float level) { store.oThunderLevel = store.thunderLevel = Mth.clamp(level, 0F, 1F); }
    public boolean isRaining() { return getRainLevel(1F) > 0.2F; }
    public boolean isThundering() { return dimensionType().hasSkyLight() && !dimensionType().hasCeiling() && getThunderLevel(1F) > 0.9F; }
    public void setSkyFlashTime(int time) {}

    // Entities ----------------------------------------------------------------------------------------
    /** Posts EntityJoinLevelEvent and adds the entity unless a listener cancels it. */
    protected boolean addEntityChecked(Entity entity) {
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.add(entity);
        return true;
    }
    public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }
    /** Remembers each entity's last position, ticks it, and drops discarded ones. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) continue;
            e.setOldPosAndRot();
            e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}
