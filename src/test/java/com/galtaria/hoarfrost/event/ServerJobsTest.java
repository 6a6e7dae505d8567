/*
 * Drives the mod's server-side jobs through the real command dispatcher and level ticks. The mod
 * is loaded once per class: mods, then payload handlers, then the common config from the temp
 * folder, then command registration onto one shared dispatcher. Each test then gets a fresh server
 * with an overworld that is cold except a warm strip, plus one player at the origin. run() sends a
 * command and returns its first reply; tick() advances the level and posts the post-tick event to
 * the NeoForge bus. The tests then read SnowData, level weather and block states to check forcing,
 * syncing, saving, drifts and lightning.
 */
package com.galtaria.hoarfrost.event;

import static org.junit.jupiter.api.Assertions.*;

import com.galtaria.hoarfrost.Config;
import com.galtaria.hoarfrost.client.ClientWeather;
import com.galtaria.hoarfrost.weather.SnowConditions;
import com.galtaria.hoarfrost.weather.SnowData;
import com.galtaria.hoarfrost.weather.SnowKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's jobs (S1 to S8) through the mod as the loader joins it, on stand-in levels: cold land west of x 100, warm east. */
class ServerJobsTest {
    /**
     * Shared by every test: loadMod fills it once with the mod's command tree, and each test's run
     * and complete calls go through it.
     */
    private static final Commands COMMANDS = new Commands();
    @TempDir
    static Path dir;
    /**
     * run() clears this before each command, so it holds only that command's replies; tests reuse
     * its first entry as an assertion message.
     */
    private final List<String> replies = new ArrayList<>();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeAll
    static void loadMod() {
        // Order matters: the mod must be loaded before its handlers can receive the events, and
        // commands are registered last so the hoarfrost tree lands in COMMANDS.
        ModLoader.loadMods(ServerJobsTest.class.getClassLoader(), Dist.CLIENT);
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        // The config is written under dir/config, and the drifts test later reads
        // hoarfrost-common.toml from that folder.
        ModLoader.loadConfigs(ModConfig.Type.COMMON, dir.resolve("config"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS.getDispatcher()));
    }

    @BeforeEach
    void world() {
        // Config values are static, so the drifts test's switch to false would leak into later
        // tests without this reset.
        Config.DRIFTS.set(true);
        // The nanoTime suffix gives each test its own world folder under the shared temp dir, so
        // SnowData saved by one test is not loaded by the next.
        server = new MinecraftServer(dir.resolve("world" + System.nanoTime()));
        level = overworld(server);
        player = new ServerPlayer(level);
        // The stone ends at y 63, so the player stands on its top face in cold land.
        player.moveTo(0.5, 64, 0.5);
        level.addNewPlayer(player);
    }

    private static ServerLevel overworld(MinecraftServer server) {
        // Every column defaults to a cold biome at -0.5. Only the box filled on the next line is
        // warm.
        WorldStore store = new WorldStore(DimensionType.OVERWORLD);
        store.setDefaultBiome(Holder.direct(new Biome(true, -0.5F)));
        // The warm biome covers x 100 to 160. The command run at x 120.5 in the weather test falls
        // inside it.
        store.fillBiome(100, -60, 160, 60, Holder.direct(new Biome(true, 0.8F)));
        store.fill(-60, 60, -60, 160, 63, 60, Blocks.STONE.defaultBlockState());
        return new ServerLevel(server, Level.OVERWORLD, store);
    }

    /**
     * Builds a gamemaster-level source at (x, 64, 0) in the given level, with the player as its
     * entity. It returns "" when the command says nothing.
     */
    private String run(ServerLevel in, double x, String line) {
        replies.clear();
        COMMANDS.performPrefixedCommand(new CommandSourceStack(server, in, new net.minecraft.world.phys.Vec3(x, 64, 0),
                Commands.LEVEL_GAMEMASTERS, "Dev", player, c -> replies.add(c.getString())), line);
        return replies.isEmpty() ? "" : replies.get(0);
    }

    /**
     * The tick count is exact. forceIsSavedAndEnds relies on the force still holding after 39
     * ticks and ending on the 40th.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The supplier always answers true, so each level tick runs in full.
            level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }

    @Test
    void weatherCommandForcesSyncsAndReports() {
        // Clears the client's sync flag, so the later syncedWithServer check proves this weather
        // command sent the kind.
        ClientWeather.reset();
        assertEquals("Weather set to blizzard for 600 seconds", run(level, 0.5, "/hoarfrost weather blizzard"));
        SnowData data = SnowData.get(level);
        assertEquals(SnowKind.BLIZZARD, data.forcedKind());
        // The default 600 seconds at 20 ticks per second is 12000 ticks past the current game
        // time.
        assertEquals(level.getGameTime() + 12000, data.forcedUntil());
        assertTrue(level.getLevelData().isRaining());
        assertTrue(ClientWeather.syncedWithServer(), "the new kind is sent to the players");

        assertTrue(run(level, 0.5, "/hoarfrost status").matches(
                "Snow: blizzard \\(forced, 600 s left\\), wind \\d+\\.\\d m/s towards (E|SE|S|SW|W|NW|N|NE); snow falls here"),
                replies.get(0));
        // Run at x 120.5 in warm land, where the reply adds that only cold land gets snow.
        assertEquals("Weather set to light_snow for 60 seconds (it rains here: snow falls in cold land)",
                run(level, 120.5, "/hoarfrost weather light_snow 60"));

        assertEquals("Weather cleared", run(level, 0.5, "/hoarfrost weather clear"));
        assertNull(SnowData.get(level).forcedKind());
        assertFalse(level.getLevelData().isRaining());
        assertTrue(run(level, 0.5, "/hoarfrost status").startsWith("Snow: none, wind"));
    }

    @Test
    void badInputAndDimensionsWithoutWeatherFail() {
        assertEquals("Unknown kind of snow: sleet", run(level, 0.5, "/hoarfrost weather sleet"));
        // The duration argument has a floor of 10 seconds, so 5 is refused by the integer argument
        // itself.
        assertEquals("Integer must not be less than 10, found 5", run(level, 0.5, "/hoarfrost weather snow 5"));
        // A nether level without weather: every weather and status command must refuse with the
        // same message.
        ServerLevel nether = new ServerLevel(server, Level.NETHER, new WorldStore(DimensionType.NETHER));
        for (String line : List.of("/hoarfrost weather snow", "/hoarfrost weather clear", "/hoarfrost status")) {
            assertEquals("This dimension has no weather", run(nether, 0.5, line), line);
        }
        // Completion works on the command text without the slash. Both kinds starting with heavy_
        // must be offered.
        assertTrue(COMMANDS.complete(new CommandSourceStack(server, level, null, 2, "Dev", player, c -> { }),
                "hoarfrost weather heavy_").containsAll(List.of("heavy_snow", "heavy_blizzard")));
    }

    @Test
    void currentKindFollowsRainThunderAndForce() {
        SnowData data = SnowData.get(level);
        assertNull(data.currentKind(level), "no snow without rain");
        // Arguments are clear time, rain time, raining and thundering: rain alone gives some kind
        // of snow, and adding thunder gives a blizzard kind.
        level.setWeatherParameters(0, 6000, true, false);
        assertNotNull(data.currentKind(level));
        level.setWeatherParameters(0, 6000, true, true);
        assertTrue(data.currentKind(level).id().endsWith("blizzard"), "thunder in snowy land is a blizzard");
        data.force(SnowKind.LIGHT_SNOW, level.getGameTime() + 100);
        assertEquals(SnowKind.LIGHT_SNOW, data.currentKind(level));
        // With rain stopped, the still-active force yields no kind.
        level.setWeatherParameters(6000, 0, false, false);
        assertNull(data.currentKind(level), "a force does not snow without rain");
    }

    @Test
    void forceIsSavedAndEnds() {
        level.setWeatherParameters(0, 20000, true, false);
        // Game time starts at 0 here, so the force lasts until tick 40, which is the value the
        // reload must read back.
        SnowData.get(level).force(SnowKind.HEAVY_SNOW, level.getGameTime() + 40);
        server.saveAllChunks(false, true, false);

        // A second server on the same world folder, whose overworld loads the SnowData saved just
        // above.
        MinecraftServer again = new MinecraftServer(server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        ServerLevel reloaded = overworld(again);
        SnowData data = SnowData.get(reloaded);
        assertEquals(SnowKind.HEAVY_SNOW, data.forcedKind());
        assertEquals(40, data.forcedUntil());

        level.setWeatherParameters(0, 20000, true, false);
        // After 39 ticks the game time is 39, below 40, so the force holds; the 40th tick reaches
        // it and the force is dropped.
        tick(39);
        assertEquals(SnowKind.HEAVY_SNOW, SnowData.get(level).forcedKind());
        tick(1);
        assertNull(SnowData.get(level).forcedKind(), "the force ends when its time has passed");
    }

    @Test
    void driftsGrowInTheLeeOfAWallOnly() throws Exception {
        level.setWeatherParameters(0, 100000, true, false);
        // Forces the strongest kind past the test's whole run, so the wind direction read after
        // one tick stays the wind used by the drifts.
        SnowData.get(level).force(SnowKind.HEAVY_BLIZZARD, 100000);
        tick(1);
        SnowConditions wind = SnowEvents.wind(level, null);
        float dx = wind.windDirX, dz = wind.windDirZ;
        // A wall three blocks high across the wind, six blocks upwind of the player; a leaf patch
        // and a roof in its lee.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int s = -14; s <= 14; s++) {
            // The point 6 blocks upwind of the player, shifted s blocks along the perpendicular
            // (-dz, dx). For wind toward +x this is x = -6 and z = s, a 29-block wall across the
            // wind.
            int x = Math.round(-dx * 6 - dz * s), z = Math.round(-dz * 6 + dx * s);
            for (int y = 64; y < 67; y++) level.setBlockAndUpdate(p.set(x, y, z), Blocks.STONE.defaultBlockState());
        }
        // Both sit 3 blocks downwind of the wall, 3 blocks to either side of the player's line.
        // The plank two blocks above roofed leaves one air block between them.
        BlockPos leaves = BlockPos.containing(-dx * 3 - dz * 3, 64, -dz * 3 + dx * 3);
        BlockPos roofed = BlockPos.containing(-dx * 3 + dz * 3, 64, -dz * 3 - dx * 3);
        level.setBlockAndUpdate(leaves, Blocks.OAK_LEAVES.defaultBlockState());
        level.setBlockAndUpdate(roofed.above(2), Blocks.OAK_PLANKS.defaultBlockState());

        tick(2500);
        int lee = 0, windward = 0;
        for (int s = -10; s <= 10; s++) {
            for (int d = 1; d <= 4; d++) {
                // Row d samples d blocks downwind of the wall (lee) and d blocks upwind
                // (windward). s stays within -10..10, inside the wall's span of -14..14.
                lee += layers(-dx * (6 - d) - dz * s, -dz * (6 - d) + dx * s);
                windward += layers(-dx * (6 + d) - dz * s, -dz * (6 + d) + dx * s);
            }
        }
        assertTrue(lee > 20, "drifts pile up behind the wall: " + lee);
        // Integer division: with lee 40, windward must stay below 10.
        assertTrue(windward < lee / 4, "little on the windward side: " + windward + " vs " + lee);
        assertEquals(Blocks.OAK_LEAVES.defaultBlockState(), level.getBlockState(leaves), "no snow on leaves");
        assertTrue(level.getBlockState(leaves.above()).isAir(), "no snow on leaves");
        assertTrue(level.getBlockState(roofed).isAir(), "no snow under a roof");

        // After this, 300 more ticks of the same blizzard must not change the lee total.
        Config.DRIFTS.set(false);
        int before = lee;
        tick(300);
        lee = 0;
        for (int s = -10; s <= 10; s++) {
            for (int d = 1; d <= 4; d++) lee += layers(-dx * (6 - d) - dz * s, -dz * (6 - d) + dx * s);
        }
        assertEquals(before, lee, "drifts.enabled = false stops the drifts");
        assertTrue(Files.readString(dir.resolve("config/hoarfrost-common.toml")).contains("enabled = false"),
                "the setting is written to the common config file");
    }

    private int layers(float x, float z) {
        // Floors rather than truncates, so negative coordinates such as -2.5 land in block -3.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Reads the block at the column's MOTION_BLOCKING height and counts its layers, giving 0
        // when that block is not a snow layer.
        BlockState top = level.getBlockState(new BlockPos(bx, level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz), bz));
        return top.getBlock() instanceof SnowLayerBlock ? top.getValue(SnowLayerBlock.LAYERS) : 0;
    }

    @Test
    void naturalLightningNearAPlayerInSnowfallIsCancelled() {
        level.setWeatherParameters(0, 6000, true, true);
        // Full rain level, so it is snowing at full strength around the player.
        level.setRainLevel(1F);
        LightningBolt near = new LightningBolt(level);
        near.setPos(30, 64, 0);
        // The bolt at x 30 is near the player at x 0.5 in cold land, and addFreshEntity returning
        // false shows the spawn was cancelled.
        assertFalse(level.addFreshEntity(near), "a natural bolt near a player in snowfall is cancelled");
        LightningBolt far = new LightningBolt(level);
        far.setPos(0, 64, 0);
        // With the player moved out to x 300, nobody is near the bolt at x 0, so it is added.
        player.moveTo(300, 64, 0);
        assertTrue(level.addFreshEntity(far), "a player in warm land does not stop it");
    }
}
