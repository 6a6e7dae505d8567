/*
 * Drives the client-side snow effects from client events. Each unpaused post-tick it applies any
 * pending config, discards everything when the client level changes, and lazily builds the
 * simulation, renderers and on-disk cover storage. It then keeps cover chunks loaded and prepared
 * around the camera, feeds moving entities into the simulation and advances it. All state is
 * static and shared between the tick, render, fog, sound and block-change hooks, so most hooks
 * return early while simulation is null. Dirty cover chunks are written when they are evicted,
 * every SAVE_INTERVAL ticks, and on reset.
 */
package com.galtaria.hoarfrost.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.galtaria.hoarfrost.ClientConfig;
import com.galtaria.hoarfrost.client.compat.ParticleRain;
import com.galtaria.hoarfrost.client.compat.ShaderPacks;
import com.galtaria.hoarfrost.client.render.CoverRenderer;
import com.galtaria.hoarfrost.client.render.FlakeRenderer;
import com.galtaria.hoarfrost.client.render.SnowFog;
import com.galtaria.hoarfrost.client.render.SnowSky;
import com.galtaria.hoarfrost.client.sound.Hush;
import com.galtaria.hoarfrost.client.sound.Soundscape;
import com.galtaria.hoarfrost.sim.CoverChunk;
import com.galtaria.hoarfrost.sim.Flakes;
import com.galtaria.hoarfrost.sim.SnowCover;
import com.galtaria.hoarfrost.sim.SnowSettings;
import com.galtaria.hoarfrost.sim.SnowSimulation;
import com.galtaria.hoarfrost.weather.SnowConditions;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Client driver: owns the simulation and its renderers, feeds it from the client level, and exposes the hooks
 * ({@link #renderSnowfall}, {@link #onBlockChanged}) called from elsewhere in the client.
 */
@EventBusSubscriber(modid = "hoarfrost", value = Dist.CLIENT)
public final class SnowClient {
    private SnowClient() {}

    /**
     * Movement of more than this many blocks on any axis in one tick counts as a teleport. The
     * entity is skipped that tick, so the jump produces no wake, landing or footstep.
     */
    private static final double TELEPORT_DISTANCE = 4.0;
    private static final double STEP_RANGE = 48.0;
    /**
     * Ticks between periodic saves of dirty cover chunks. Only unpaused ticks in a level with
     * weather are counted.
     */
    private static final int SAVE_INTERVAL = 600;
    /**
     * Base volume of replacement step sounds. onPlaySound scales it by snow depth, from 0.7x to
     * 1.5x.
     */
    private static final float STEP_VOLUME = 0.25F;
    /** Visibility the haze pulls in to during a strong gust, instead of the steady {@link SnowConditions#visibility}. */
    private static final float SQUALL_VISIBILITY = 12.0F;
    /** Fog alpha set for terrain while the snow haze is pulled in. */
    private static final float HAZE_FOG_ALPHA = 0.995F;

    /**
     * Mutated in place by applyConfig and handed to each new SnowSimulation. A change in the
     * summed particle counts or in the cover flag triggers reset, and the next tick builds a fresh
     * simulation.
     */
    private static final SnowSettings SETTINGS = new SnowSettings();
    /**
     * Per entity id, the horizontal distance walked since its last footprint.
     */
    private static final Int2FloatOpenHashMap STRIDE = new Int2FloatOpenHashMap();
    /**
     * Per entity id, the vertical move of the previous tick, so a landing can be judged from the
     * fall speed just before touching ground.
     */
    private static final Int2FloatOpenHashMap LAST_FALL = new Int2FloatOpenHashMap();
    /**
     * Ids whose next footprint takes the positive side offset. Membership toggles on every step,
     * so the feet alternate.
     */
    private static final IntOpenHashSet RIGHT_FOOT = new IntOpenHashSet();

    /**
     * Volatile so a change flagged outside the client thread is seen by the tick. It starts true
     * so the first tick applies the config.
     */
    private static volatile boolean configChanged = true;
    private static SnowSimulation simulation;
    private static FlakeRenderer flakeRenderer;
    private static CoverRenderer coverRenderer;
    private static CoverStorage storage;
    /**
     * Kept for the whole session and cleared on reset rather than replaced, since each new
     * CoverRenderer is built with this same instance.
     */
    private static final FarSnow FAR = new FarSnow();
    /**
     * Time allowed to FAR.tick each tick: 1.5 ms.
     */
    private static final long FAR_BUDGET_NANOS = 1_500_000L;
    /**
     * Level the current simulation belongs to. It is compared each tick with the client's level to
     * spot world or dimension changes, including a change to null.
     */
    private static ClientLevel level;
    /**
     * Counts unpaused ticks in weather levels and drives the save, map-clearing and chunk-scan
     * intervals.
     */
    private static int ticks;
    /**
     * Set by renderSnowfall during a frame and cleared at AFTER_WEATHER, so onRenderStage can tell
     * whether the normal weather pass already called it.
     */
    private static boolean snowfallDrawn;
    /**
     * Last applied snowy-leaves option. It stays null until the first applyConfig, so that first
     * run never triggers a LeafFrost rebuild.
     */
    private static Boolean snowyLeaves;

    /**
     * Only flags the change; the work happens on the next client tick.
     */
    static void onConfigChanged() {
        configChanged = true;
    }

    /**
     * Weather needs skylight and no ceiling; a null level counts as having none.
     */
    private static boolean hasWeather(ClientLevel level) {
        return level != null && level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
    }

    /**
     * True while Hoarfrost owns the snowfall: the simulation runs, {@code snowfall} is enabled and the current level
     * has weather.
     */
    public static boolean ownsSnowfall() {
        return simulation != null && ClientConfig.SNOWFALL.get() && hasWeather(Minecraft.getInstance().level);
    }

    /**
     * Captures the total particle count and the cover flag before overwriting the settings, so it
     * can tell whether a rebuild is needed. Changing quality tier alters nearFlakes, and with it
     * clouds, so the sum changes and reset runs. Changing only density leaves the sum alone, and
     * no reset happens.
     */
    private static void applyConfig() {
        ClientConfig.Quality quality = ClientConfig.quality();
        int capacity = SETTINGS.nearFlakes + SETTINGS.farFlakes + SETTINGS.streamFlakes + SETTINGS.powderGrains + SETTINGS.clouds;
        boolean hadCover = SETTINGS.cover;
        SETTINGS.nearFlakes = quality.nearFlakes;
        SETTINGS.radius = quality.radius;
        SETTINGS.farFlakes = quality.farFlakes;
        SETTINGS.farRadius = quality.farRadius;
        SETTINGS.streamFlakes = ClientConfig.STREAM.get() ? quality.streamFlakes : 0;
        SETTINGS.powderGrains = quality.powderGrains;
        // Clouds scale with the near flake count: 1500 near flakes give 100 clouds.
        SETTINGS.clouds = ClientConfig.CLOUDS.get() ? quality.nearFlakes / 15 : 0;
        SETTINGS.coverRadius = quality.coverRadius;
        // Milliseconds converted to nanoseconds for the deadline check in updateCoverChunks.
        SETTINGS.surveyBudget = quality.surveyMillis * 1_000_000L;
        // With snowfall off only density is zeroed; the simulation is still created and ticked.
        SETTINGS.density = ClientConfig.SNOWFALL.get() ? ClientConfig.DENSITY.get().floatValue() : 0.0F;
        SETTINGS.farDensity = ClientConfig.DISTANT.get() ? 1.0F : 0.0F;
        SETTINGS.cover = ClientConfig.COVER.get();
        SETTINGS.footprints = ClientConfig.FOOTPRINTS.get();
        SETTINGS.powder = ClientConfig.POWDER.get();
        SETTINGS.leafSnow = ClientConfig.SNOWY_LEAVES.get();
        // Rebuilds only when the option actually flips compared with the previous application.
        if (snowyLeaves != null && snowyLeaves != ClientConfig.SNOWY_LEAVES.get()) LeafFrost.rebuild();
        snowyLeaves = ClientConfig.SNOWY_LEAVES.get();
        // reset discards the simulation and renderers, and the next tick in a weather level
        // recreates them with the new sizes.
        if (capacity != SETTINGS.nearFlakes + SETTINGS.farFlakes + SETTINGS.streamFlakes + SETTINGS.powderGrains + SETTINGS.clouds
                || hadCover != SETTINGS.cover) {
            reset();
        }
    }

    /**
     * The order of steps matters. Config is applied first, so any reset it triggers runs before
     * the level check. A level switch discards the old simulation before anything touches it. The
     * simulation is only created after ClientWeather has been ticked for the current level.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (configChanged) {
            configChanged = false;
            applyConfig();
        }
        // A level change saves dirty cover for the old level, drops it, and restarts the client
        // weather state.
        if (minecraft.level != level) {
            reset();
            level = minecraft.level;
            ClientWeather.reset();
        }
        // Returning here also keeps the simulation from being built in dimensions without weather.
        // Sounds are stopped on every such tick.
        if (!hasWeather(level)) {
            Soundscape.stopAll();
            return;
        }
        // Paused ticks don't advance ticks, so the save and cleanup intervals count only running
        // time.
        if (minecraft.isPaused()) return;

        ticks++;
        Vec3 camera = cameraPosition(minecraft);

        ClientWeather.tick(level, camera);
        ParticleRain.refresh();
        // Created lazily after any reset, with storage in a directory for this world or server and
        // dimension.
        if (simulation == null) {
            simulation = new SnowSimulation(SETTINGS, ClientWeather.conditions());
            flakeRenderer = new FlakeRenderer();
            coverRenderer = new CoverRenderer(simulation.cover(), FAR);
            storage = new CoverStorage(storageDirectory(minecraft, level));
        }

        if (SETTINGS.cover) {
            updateCoverChunks(camera);
            if (ClientConfig.DISTANT_COVER.get()) {
                FAR.tick(level, camera, minecraft.options.getEffectiveRenderDistance(), FAR_BUDGET_NANOS);
            }
        }

        feedEntities(camera);
        simulation.tick(level, camera.x, camera.y, camera.z);
        Soundscape.tick(level, camera);

        // Saves every 600 ticks. The per-entity maps are cleared every 200 ticks so ids of
        // entities no longer around don't pile up; the cost is a restarted stride count.
        if (ticks % SAVE_INTERVAL == 0) save(camera);
        if (ticks % 200 == 0) {
            STRIDE.clear();
            LAST_FALL.clear();
            RIGHT_FOOT.clear();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        ClientWeather.reset();
        Soundscape.stopAll();
    }

    /**
     * Writes every dirty cover chunk and closes storage before dropping it. The null checks let it
     * run when nothing was built yet or after an earlier reset. It leaves the level field
     * unchanged, so callers set that themselves.
     */
    private static void reset() {
        if (simulation != null && storage != null) {
            for (CoverChunk chunk : simulation.cover().chunks()) {
                if (chunk.takeDirty()) storage.store(chunk);
            }
            storage.close();
        }
        storage = null;
        if (coverRenderer != null) {
            coverRenderer.close();
            coverRenderer = null;
        }
        if (flakeRenderer != null) {
            flakeRenderer.close();
            flakeRenderer = null;
        }
        simulation = null;
        FAR.clear();
        STRIDE.clear();
        LAST_FALL.clear();
        RIGHT_FOOT.clear();
    }

    /**
     * Falls back to the player's eye position, then to the origin, while the main camera is not
     * yet initialized.
     */
    private static Vec3 cameraPosition(Minecraft minecraft) {
        Camera camera = minecraft.gameRenderer.getMainCamera();
        if (camera.isInitialized()) return camera.getPosition();
        return minecraft.player != null ? minecraft.player.getEyePosition() : Vec3.ZERO;
    }

    /**
     * Covers every rendered entity within 48 blocks of the camera that is neither a spectator nor
     * a passenger. Its movement comes from the gap between its current and previous-tick position
     * (xo, yo, zo). That movement is passed to the simulation as wake, landing, leaf shaking and
     * footsteps.
     */
    private static void feedEntities(Vec3 camera) {
        // The wake only stirs flakes near the camera; landing, leaves and footsteps reach out to 48 blocks.
        double wakeRange = SETTINGS.radius + 4.0;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity.isSpectator() || entity.isPassenger()) continue;
            double distanceSq = entity.distanceToSqr(camera);
            // Comparing against 48 squared avoids a square root per entity.
            if (distanceSq > STEP_RANGE * STEP_RANGE) continue;
            double moveX = entity.getX() - entity.xo;
            double moveY = entity.getY() - entity.yo;
            double moveZ = entity.getZ() - entity.zo;
            if (Math.abs(moveX) > TELEPORT_DISTANCE || Math.abs(moveY) > TELEPORT_DISTANCE || Math.abs(moveZ) > TELEPORT_DISTANCE) continue;
            float width = entity.getBbWidth();
            if (distanceSq < wakeRange * wakeRange) {
                simulation.wake(entity.getX(), entity.getY(), entity.getZ(), (float) moveX, (float) moveY, (float) moveZ,
                        width, entity.getBbHeight());
            }

            int id = entity.getId();
            // Read before being overwritten, so lastFall holds the previous tick's vertical move.
            // A fall faster than 0.3 blocks per tick there, followed by being on ground now,
            // counts as a landing. Unknown ids read as 0. A landing tick's own move is kept as 0,
            // so the tick after it does not count the same landing again.
            float lastFall = LAST_FALL.get(id);
            LAST_FALL.put(id, entity.onGround() && lastFall < -0.3F ? 0.0F : (float) moveY);

            boolean flying = entity instanceof Player player && player.getAbilities().flying;
            if (SETTINGS.leafSnow && !flying) brushLeaves(entity, moveX, moveY, moveZ, lastFall);

            // Airborne entities and flying players make no landing or footprints, though they may
            // already have stirred flakes above.
            if (!entity.onGround() || flying) continue;
            // Weight relative to a player-sized bounding box.
            float weight = Math.clamp(width * entity.getBbHeight() / (0.6F * 1.8F), 0.4F, 2.5F);
            // Passes the previous tick's fall distance as a positive impact amount.
            if (lastFall < -0.3F) simulation.land(level, entity.getX(), entity.getY(), entity.getZ(), width, -lastFall);
            float horizontal = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
            // Below 0.01 blocks per tick the entity counts as standing still, and its stride
            // progress is kept as it is.
            if (horizontal < 0.01F) continue;
            // A stride is at least 0.45 blocks and grows with width: a 0.6-wide player steps every
            // 0.66 blocks.
            float stride = Math.max(0.45F, width * 1.1F);
            float walked = STRIDE.get(id) + horizontal;
            if (walked >= stride) {
                // Carries the excess into the next stride, but more than two strides in one tick
                // restarts at zero instead of queuing steps. With stride 0.66, walked 0.80 leaves
                // 0.14, while walked 1.5 resets to 0.
                walked = walked > stride * 2.0F ? 0.0F : walked - stride;
                float side = RIGHT_FOOT.remove(id) ? 0.13F : -0.13F;
                if (side < 0.0F) RIGHT_FOOT.add(id);
                // (-moveZ, moveX)/horizontal is the unit vector perpendicular to the motion,
                // scaled by side and by width relative to a player. A player walking along +X gets
                // a foot 0.13 blocks off in Z.
                double footX = entity.getX() - moveZ / horizontal * side * width / 0.6F;
                double footZ = entity.getZ() + moveX / horizontal * side * width / 0.6F;
                // Footprint size grows only above player width, and weight is the bounding-box
                // ratio computed above.
                simulation.step(level, footX, entity.getY(), footZ, (float) moveX, (float) moveZ, 0.17F * Math.max(1.0F, width / 0.6F), weight);
            }
            STRIDE.put(id, walked);
        }
    }

    /** Knock the snow out of leaves the entity lands or walks on, bumps its head on, or walks into. */
    private static void brushLeaves(Entity entity, double moveX, double moveY, double moveZ, float lastFall) {
        float horizontal = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
        if (entity.onGround()) {
            BlockPos below = entity.getOnPos();
            if (level.getBlockState(below).is(BlockTags.LEAVES)) {
                // A hard landing shakes at full strength. Walking shakes weakly, with a per-tick
                // chance of speed times 0.6, so 0.2 blocks per tick gives 12%.
                if (lastFall < -0.3F) simulation.shake(level, below, 1.0F);
                else if (horizontal > 0.03F && level.random.nextFloat() < horizontal * 0.6F) simulation.shake(level, below, 0.3F);
            }
        }
        // A vertical collision while airborne and not moving down means the top of the box hit
        // something.
        if (entity.verticalCollision && !entity.onGround() && moveY >= 0.0) {
            // Looks 0.1 above the top of the box, in the entity's centre column.
            BlockPos above = BlockPos.containing(entity.getX(), entity.getBoundingBox().maxY + 0.1, entity.getZ());
            if (level.getBlockState(above).is(BlockTags.LEAVES)) simulation.shake(level, above, 0.8F);
        }
        // Walking into something shakes leaves on at most about 15% of the colliding ticks.
        if (!entity.horizontalCollision || level.random.nextFloat() >= 0.15F) return;
        Direction facing = entity.getDirection();
        // Probes half the width plus 0.2 ahead in the facing direction, at 0.5 and 1.5 blocks
        // above the feet, and shakes only the first leaves block found.
        double reach = entity.getBbWidth() * 0.5 + 0.2;
        for (double up : new double[] {0.5, 1.5}) {
            BlockPos ahead = BlockPos.containing(entity.getX() + facing.getStepX() * reach, entity.getY() + up,
                    entity.getZ() + facing.getStepZ() * reach);
            if (level.getBlockState(ahead).is(BlockTags.LEAVES)) {
                simulation.shake(level, ahead, 0.5F);
                return;
            }
        }
    }

    /**
     * Keeps the cover's chunk set inside a ring around the camera and spends a time budget
     * preparing chunks that are not yet surveyed or seeded.
     */
    private static void updateCoverChunks(Vec3 camera) {
        SnowCover cover = simulation.cover();
        // Render distance in blocks, at least 32, caps the cover radius: coverRadius 128 with a
        // render distance of 6 chunks gives a radius of 96.
        double renderDistance = Math.max(32.0, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0);
        double radius = Math.min(SETTINGS.coverRadius, renderDistance);
        int camChunkX = Mth.floor(camera.x) >> 4;
        int camChunkZ = Mth.floor(camera.z) >> 4;
        // The scan covers reach chunks each way from the camera chunk; radius 96 gives 7, a 15 by
        // 15 square.
        int reach = Mth.ceil(radius / 16.0) + 1;
        // Chunks load within radius+8 of their centre but are only dropped beyond radius+24. That
        // gap keeps an edge chunk from loading and unloading as the camera moves a little.
        double keepSq = (radius + 24.0) * (radius + 24.0);
        double loadSq = (radius + 8.0) * (radius + 8.0);

        // Eviction and loading run only every 10 ticks; preparation below runs every tick.
        if (ticks % 10 == 0) {
            // Drop chunks out of range, and those the world no longer has loaded.
            List<CoverChunk> far = new ArrayList<>();
            for (CoverChunk chunk : cover.chunks()) {
                if (chunkDistanceSq(chunk.x, chunk.z, camera) > keepSq || !level.getChunkSource().hasChunk(chunk.x, chunk.z)) far.add(chunk);
            }
            // Removal happens in a second loop, so the cover is not modified while its chunks are
            // being iterated.
            for (CoverChunk chunk : far) {
                // Dirty chunks are stored before removal so their changes come back on reload.
                if (chunk.takeDirty()) storage.store(chunk);
                cover.remove(chunk.x, chunk.z);
            }

            for (int cx = camChunkX - reach; cx <= camChunkX + reach; cx++) {
                for (int cz = camChunkZ - reach; cz <= camChunkZ + reach; cz++) {
                    if (cover.chunk(cx, cz) != null || chunkDistanceSq(cx, cz, camera) > loadSq) continue;
                    if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                    // Stored cover is reused when it exists; otherwise a fresh empty chunk is
                    // added and prepared below.
                    CoverChunk chunk = storage.load(cx, cz);
                    cover.put(chunk != null ? chunk : new CoverChunk(cx, cz));
                }
            }
        }

        // Survey and seed unfinished chunks, nearest first, within the tick's budget.
        List<CoverChunk> pending = new ArrayList<>();
        for (CoverChunk chunk : cover.chunks()) {
            // A chunk waits for preparation until its whole 3 by 3 neighbourhood is loaded on the
            // client.
            if ((!chunk.surveyed() || !chunk.seeded()) && neighborsLoaded(chunk.x, chunk.z)) pending.add(chunk);
        }
        if (pending.isEmpty()) return;
        // Sorted by squared distance from the camera to each chunk centre.
        pending.sort((a, b) -> Double.compare(chunkDistanceSq(a.x, a.z, camera), chunkDistanceSq(b.x, b.z, camera)));
        long deadline = System.nanoTime() + SETTINGS.surveyBudget;
        for (CoverChunk chunk : pending) {
            simulation.prepare(level, chunk);
            // Checked after each chunk, so at least one is prepared per tick.
            if (System.nanoTime() > deadline) return;
        }
    }

    /** Whether the chunk and its eight neighbours are loaded on the client. */
    private static boolean neighborsLoaded(int chunkX, int chunkZ) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.getChunkSource().hasChunk(chunkX + dx, chunkZ + dz)) return false;
            }
        }
        return true;
    }

    /**
     * Squared horizontal distance in blocks from the camera to the chunk's centre column; y is
     * ignored. For chunk 2 and camera x 10, dx is 40 - 10 = 30.
     */
    private static double chunkDistanceSq(int chunkX, int chunkZ, Vec3 camera) {
        double dx = chunkX * 16 + 8 - camera.x;
        double dz = chunkZ * 16 + 8 - camera.z;
        return dx * dx + dz * dz;
    }

    /**
     * Writes dirty chunks first, then flushes storage with the camera's chunk coordinates.
     */
    private static void save(Vec3 camera) {
        for (CoverChunk chunk : simulation.cover().chunks()) {
            if (chunk.takeDirty()) storage.store(chunk);
        }
        storage.flush(Mth.floor(camera.x) >> 4, Mth.floor(camera.z) >> 4);
    }

    /**
     * Singleplayer cover is stored inside the world save. Multiplayer cover goes under the game
     * directory, keyed by the server address with every character other than letters, digits, dot,
     * underscore and dash replaced by an underscore, so a port colon becomes an underscore. Each
     * dimension gets namespace/path below that root; a name whose ".." segments would climb out of
     * the root gets one folder of its whole name, made safe the same way, instead.
     */
    private static Path storageDirectory(Minecraft minecraft, ClientLevel level) {
        Path root;
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            root = server.getWorldPath(LevelResource.ROOT).resolve("hoarfrost");
        } else {
            ServerData data = minecraft.getCurrentServer();
            String name = data != null ? data.ip : "unknown";
            root = minecraft.gameDirectory.toPath().resolve("hoarfrost").resolve("servers")
                    .resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
        }
        ResourceLocation dimension = level.dimension().location();
        Path directory = root.resolve(dimension.getNamespace()).resolve(dimension.getPath()).normalize();
        return directory.startsWith(root.normalize()) ? directory
                : root.resolve(dimension.toString().replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Called when a block changes in the client level; updates the cover of its column. */
    public static void onBlockChanged(ClientLevel changed, BlockPos pos, BlockState oldState, BlockState newState) {
        if (simulation == null || changed != level) return;
        // The same state object means nothing changed for the cover.
        if (oldState == newState) return;
        // Snow is shaken loose from removed leaves before the depth check, so this happens at any
        // height.
        if (oldState.is(BlockTags.LEAVES) && !newState.is(BlockTags.LEAVES)) simulation.shake(level, pos, 1.0F);
        // Changes more than 48 blocks below the column's motion-blocking top are ignored from here
        // on.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        if (pos.getY() < top - 48) return; // far below the surface, no effect on the cover
        FAR.blockChanged(pos.getX(), pos.getZ());
        // Light sources appearing or going away change the column's lighting.
        if (oldState.getLightEmission(level, pos) > 0 || newState.getLightEmission(level, pos) > 0)
            simulation.lightChanged(pos.getX(), pos.getZ());
        // A snow layer placed on or removed to air updates the column's snow height directly; anything else, or a
        // layer change the cover can't take, rebuilds the column.
        boolean oldLayer = oldState.getBlock() instanceof SnowLayerBlock;
        boolean newLayer = newState.getBlock() instanceof SnowLayerBlock;
        // Holds when one side is a snow layer and the other is a layer or air, as in placing,
        // removing or resizing a layer. base is then the snow top: 3 layers at y 64 give 64.375,
        // and removal gives y itself.
        if ((oldLayer || newLayer) && (oldLayer || oldState.isAir()) && (newLayer || newState.isAir())) {
            float base = pos.getY() + (newLayer ? newState.getValue(SnowLayerBlock.LAYERS) / 8.0F : 0.0F);
            // When snowLayerChanged returns false, the column is rebuilt below instead.
            if (simulation.cover().snowLayerChanged(pos.getX(), pos.getZ(), base)) return;
        }
        simulation.cover().blockChanged(pos.getX(), pos.getZ());
    }

    /**
     * Blasts the flakes away from an explosion. Wind charges are recognised by their gust particles and use their own
     * radius and strength scaling.
     */
    public static void onExplosion(ClientboundExplodePacket packet) {
        // A power 4 explosion blasts radius 6.2 at strength 0.87. A wind charge of power 1.2 would
        // get radius 2.68 at strength 0.468: a wider reach for its power but a gentler push.
        if (simulation == null) return;
        // Wind charges are recognised when either particle option is one of the four gust types.
        boolean windCharge = isGust(packet.getSmallExplosionParticles()) || isGust(packet.getLargeExplosionParticles());
        float power = packet.getPower();
        float radius = windCharge ? 1.6F + power * 0.9F : 1.2F + power * 1.25F;
        float strength = windCharge ? 0.42F + power * 0.04F : 0.55F + power * 0.08F;
        simulation.blast(packet.getX(), packet.getY(), packet.getZ(), radius, strength);
    }

    private static boolean isGust(ParticleOptions particle) {
        return particle.getType() == ParticleTypes.GUST_EMITTER_SMALL || particle.getType() == ParticleTypes.GUST_EMITTER_LARGE
                || particle.getType() == ParticleTypes.GUST || particle.getType() == ParticleTypes.SMALL_GUST;
    }

    /**
     * Draws the simulated snowfall while Hoarfrost owns it, and marks the frame's snowfall as drawn so
     * {@link #onRenderStage} doesn't draw it a second time.
     */
    public static void renderSnowfall(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
        // Set before the ownership checks, so even a call that draws nothing keeps onRenderStage
        // from drawing again this frame.
        snowfallDrawn = true;
        if (!ownsSnowfall()) return;
        if (flakeRenderer == null) return;
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        flakeRenderer.render(simulation.flakes(), lightTexture, camera, partialTick, camX, camY, camZ);
    }

    /**
     * Wraps renderSnowfall in the shader-pack weather phase. The phase is ended in finally, so it
     * closes even if rendering throws.
     */
    private static void renderSkippedSnowfall(Camera camera, float partialTick) {
        Vec3 cam = camera.getPosition();
        Object phase = ShaderPacks.beginWeatherPhase();
        try {
            renderSnowfall(Minecraft.getInstance().gameRenderer.lightTexture(), partialTick, cam.x, cam.y, cam.z);
        } finally {
            ShaderPacks.endWeatherPhase(phase);
        }
    }

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // AFTER_WEATHER is the per-frame check point. If the normal hook did not run while
        // ParticleRain is active and the snowfall is owned here, the snow is drawn now. The flag
        // is cleared for the next frame either way.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            if (!snowfallDrawn && ParticleRain.active() && ownsSnowfall()) {
                renderSkippedSnowfall(event.getCamera(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
            snowfallDrawn = false;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || coverRenderer == null || !SETTINGS.cover) return;
        // Draw the cover no farther than the render distance.
        coverRenderer.render(event.getCamera(), event.getFrustum(), event.getModelViewMatrix(), event.getProjectionMatrix(),
                Math.min(SETTINGS.coverRadius, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0));
    }

    /** Tells the cover renderer a terrain section changed; ignored off the render thread. */
    public static void onSectionChanged(int sectionX, int sectionZ) {
        // Calls from other threads are dropped, so the cover renderer is only touched on the
        // render thread.
        if (coverRenderer == null || !RenderSystem.isOnRenderThread()) return;
        coverRenderer.sectionChanged(sectionX, sectionZ);
    }

    /**
     * Pulls the fog in as snow and gusts come on, and lifts it when they ease. Only the open-air fog is changed, so
     * fluid fog passes through untouched.
     */
    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        // Terrain fog first clears the recorded snow fog, so a frame that adds no haze leaves no
        // stale values.
        if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) SnowFog.clear();
        // Only open-air fog, FogType.NONE, is changed.
        if (!hasWeather(Minecraft.getInstance().level) || event.getType() != FogType.NONE) return;
        float partialTick = (float) event.getPartialTick();
        float open = ClientWeather.skyView(partialTick);
        // Snow amount is scaled by how much sky is in view.
        float snow = ClientWeather.snow() * open;
        double strength = ClientConfig.FOG.get();
        if (snow <= 0.0F || strength <= 0.0) return;
        SnowConditions weather = ClientWeather.conditions();
        float far = event.getFarPlaneDistance();
        // reach is the farthest fog distance in play, including the distant-snow reach, and the
        // haze is measured against it rather than only the vanilla far plane.
        float reach = Math.max(far, SnowFog.distantReach());
        // Gusts shorten the visibility as far as the weather's gustiness allows.
        float gust = ClientWeather.gust();
        // The factor moves from 1 toward the clamped gust as gustiness goes from 0 to 1.
        // Visibility 100, gustiness 0.5 and gust 1.4 give a factor of 1.2 and a target of about
        // 95.8.
        float target = weather.visibility * 1.15F / Mth.lerp(weather.gustiness, 1.0F, Math.clamp(gust, 0.6F, 1.8F));
        float k = (float) Math.min(1.0, snow * strength);
        // Haze is added only when the target visibility falls inside reach.
        float newFar = target < reach ? SnowFog.hazeDistance(reach, target, k) : reach;
        // Strong gusts in gusty weather pull the haze in to squall range.
        float squall = Math.clamp((gust - 1.35F) / 0.6F, 0.0F, 1.0F)
                * Math.clamp((weather.gustiness - 0.5F) * 2.0F, 0.0F, 1.0F) * snow * (float) Math.min(1.0, strength);
        // Gust 1.65 with gustiness 1, snow 1 and strength 1 gives a squall of 0.5. At gust 1.35 or
        // below, or gustiness 0.5 or below, it is zero.
        if (squall > 0.0F) {
            newFar = Math.min(newFar, SnowFog.hazeDistance(reach, SQUALL_VISIBILITY, squall));
            k = Math.max(k, squall);
        }
        if (newFar >= reach) return; // no haze to add
        // The near plane follows the haze, closer in heavier snow.
        float newNear = Math.max(0.0F, newFar * (0.18F - 0.16F * k));
        // The near plane sits at 18% of the haze distance at k 0 and at 2% at k 1. When the haze
        // lies inside vanilla's far plane, the near plane never goes farther out than vanilla's
        // near plane.
        if (newFar < far) newNear = Math.max(0.0F, Math.min(event.getNearPlaneDistance(), newNear));
        // Recorded even when the fog planes themselves are left alone below.
        if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) SnowFog.setTerrain(newNear, newFar, far, k);
        // Planes only change when the haze is nearer than vanilla's far plane.
        if (newFar >= far) return;
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // Sky fog is pulled in further, down to 30% of the haze distance at full k.
            event.setFarPlaneDistance(newFar * (1.0F - 0.7F * k));
        } else {
            event.setFarPlaneDistance(newFar);
            event.setNearPlaneDistance(newNear);
        }
        // Make the terrain fog nearly opaque.
        if (event.getMode() == FogRenderer.FogMode.FOG_TERRAIN) {
            float[] color = RenderSystem.getShaderFogColor();
            RenderSystem.setShaderFogColor(color[0], color[1], color[2], HAZE_FOG_ALPHA);
        }
        // Cancelling the event is what makes the changed planes take effect.
        event.setCanceled(true);
    }

    /** Tints the fog color for snowy weather and hands the result to the snow fog. */
    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        // Skipped with the camera in a fluid. A null result from SnowSky leaves vanilla's colour,
        // and nothing is recorded for the snow fog.
        if (!hasWeather(Minecraft.getInstance().level) || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float[] color = SnowSky.fogColor(event.getRed(), event.getGreen(), event.getBlue(), (float) event.getPartialTick());
        if (color == null) return;
        event.setRed(color[0]);
        event.setGreen(color[1]);
        event.setBlue(color[2]);
        SnowFog.setColor(color[0], color[1], color[2]);
    }

    /** Hands sound sources to {@link Hush} once vanilla reports them ready. */
    @SubscribeEvent
    public static void onSourceReady(PlaySoundSourceEvent event) {
        Hush.onSourceReady(event.getSound(), event.getChannel());
    }

    /**
     * Streaming sounds go to Hush the same way.
     */
    @SubscribeEvent
    public static void onStreamReady(PlayStreamingSourceEvent event) {
        Hush.onSourceReady(event.getSound(), event.getChannel());
    }

    /** Whether the current level has weather and snow is present around the player. */
    public static boolean snowyAround() {
        // A presence above 0.2 counts as snowy.
        return hasWeather(level) && ClientWeather.presence() > 0.2F;
    }

    /** Cancels lightning bolts joining the client level while it is snowy around. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof LightningBolt && snowyAround()) {
            event.setCanceled(true);
        }
    }

    /**
     * Silences lightning while it is snowy, drops ParticleRain's snow sounds while Hoarfrost draws the snowfall, and
     * swaps step sounds for ones matching the snow cover.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        // The lightning check runs first and ends the handler, whatever else the sound is.
        if (sound != null && event.getName().startsWith("entity.lightning_bolt.") && snowyAround()) {
            event.setSound(null);
            return;
        }
        if (sound != null && event.getName().startsWith("weather.snow") && "particlerain".equals(sound.getLocation().getNamespace())
                && ParticleRain.active() && ownsSnowfall()) {
            event.setSound(null);
            return;
        }
        // Only sounds whose name ends in .step are replaced, and only while a simulation exists.
        if (simulation == null || sound == null || !event.getName().endsWith(".step")) return;
        double x = sound.getX();
        double y = sound.getY();
        double z = sound.getZ();
        SnowCover cover = simulation.cover();
        // Sample just above the sound's position.
        float depth = cover.depthAt(x, y + 0.1, z);
        float packed = cover.packedAt(x, y + 0.1, z);
        boolean vanillaSnow = event.getName().equals("block.snow.step") || event.getName().equals("block.powder_snow.step");
        // A null replacement keeps the original sound.
        SoundEvent replacement = Soundscape.stepSound(depth, packed, vanillaSnow);
        if (replacement == null) return;
        // Louder in deeper snow.
        float volume = STEP_VOLUME * (0.7F + 0.8F * Math.min(1.0F, depth / 0.2F));
        // Volume is 0.175 at depth 0, 0.275 at 0.1 and 0.375 at 0.2 or deeper. Pitch ranges from
        // 0.9 to 1.1. The sound does not loop, plays at the original sound's position and uses
        // linear attenuation.
        event.setSound(new SimpleSoundInstance(replacement.getLocation(), sound.getSource(), volume,
                0.9F + level.random.nextFloat() * 0.2F, SoundInstance.createUnseededRandom(), false, 0,
                SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    @SubscribeEvent
    public static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Shown only with the debug screen open and a running simulation in a level with weather.
        if (!minecraft.getDebugOverlay().showDebugScreen() || simulation == null || !hasWeather(minecraft.level)) return;
        SnowConditions weather = ClientWeather.conditions();
        Flakes flakes = simulation.flakes();
        event.getRight().add("");
        // Wind speed is multiplied by 20 to turn a per-tick value into a per-second one.
        event.getRight().add(String.format(Locale.ROOT, "Hoarfrost: %s%s, snow %.2f (land %.2f), wind %.1f m/s, gust %.2f",
                ClientWeather.kind().id(), ClientWeather.syncedWithServer() ? " (server)" : "",
                ClientWeather.worldSnow(), ClientWeather.presence(),
                weather.windSpeed * 20.0F, ClientWeather.gust()));
        // The kind bytes 1 to 4 match the near, far, stream and powder labels of the format
        // string.
        event.getRight().add(String.format(Locale.ROOT, "Flakes %d near, %d far, %d stream, %d powder; drawn %d",
                flakes.count((byte) 1), flakes.count((byte) 2), flakes.count((byte) 3), flakes.count((byte) 4),
                flakeRenderer.lastCount()));
        event.getRight().add(String.format(Locale.ROOT, "Snow chunks %d, meshes %d, quads %d",
                simulation.cover().chunks().size(), coverRenderer.meshCount(), coverRenderer.lastQuads()));
        if (minecraft.player != null) {
            Vec3 feet = minecraft.player.position();
            event.getRight().add(String.format(Locale.ROOT, "Snow here %.3f (trodden %.2f), %s",
                    simulation.cover().depthAt(feet.x, feet.y + 0.2, feet.z),
                    simulation.cover().packedAt(feet.x, feet.y + 0.2, feet.z), Soundscape.debugSummary()));
        }
    }
}
