// Part of the stand-in game host: the running game (mods, integrated server, client, loop and console), inside the child-first loader.
package net.minecraft.client.main;

import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldStore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Each tick runs the server levels, the client level, player movement and one rendered frame in
 * turn on the calling thread, whereas in vanilla the integrated server ticks on a thread of its
 * own and frames are drawn independently of ticks.
 */
public final class Game implements Function<String, String> {
    private static final double WALK_SPEED = 0.21585, GRAVITY = 0.08, DRAG = 0.98, JUMP = 0.42 / DRAG + GRAVITY;
    private final Path dir, worldDir;
    private final Minecraft mc;
    private final MinecraftServer server;
    private final Commands commands = new Commands();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final Map<ResourceKey<Level>, WorldStore> stores = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, ClientLevel> clientLevels = new HashMap<>();
    private ServerPlayer serverPlayer;
    private LocalPlayer player;
    private double vy, walkX, walkZ, moveDist, nextStep = 1;
    private int walkTicks;
    private final List<String> debugLines = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private boolean quit;
    private final GameMods mods;

    public static Game start(Path dir, String[] args) throws Exception {
        return new Game(dir.toAbsolutePath(), args);
    }

    private Game(Path dir, String[] args) throws Exception {
        this.dir = dir;
        this.worldDir = dir.resolve("saves").resolve("world");
        Files.createDirectories(worldDir);
        mc = new Minecraft(dir.toFile());
        // F3 starts on here; vanilla starts with the debug screen hidden.
        mc.getDebugOverlay().toggleOverlay();
        mods = new GameMods(args);
        // The loader: @Mod classes and @EventBusSubscribers, the configs (ModConfigEvent.Loading), then registration events.
        ModLoader.loadMods(Game.class.getClassLoader(), Dist.CLIENT);
        ModLoader.loadConfigs(ModConfig.Type.COMMON, dir.resolve("config"));
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, dir.resolve("config"));
        ModLoader.postEvent(new RegisterPayloadHandlersEvent());
        loadLanguage();
        ModLoader.postEvent(new RegisterColorHandlersEvent.ColorResolvers(new ArrayList<>()));
        mc.reloadResourcePacks();
        SoundManager sounds = new SoundManager();
        mc.setSoundManager(sounds);
        sounds.reload();

        server = new MinecraftServer(worldDir);
        mc.setSingleplayerServer(server);
        Properties saved = GameWorld.read(worldDir.resolve("level.properties"));
        stores.put(Level.OVERWORLD, GameWorld.overworld());
        stores.put(Level.NETHER, GameWorld.nether());
        for (var e : stores.entrySet()) {
            ServerLevel level = new ServerLevel(server, e.getKey(), e.getValue());
            GameWorld.loadChanges(e.getValue(), changesFile(e.getKey()));
            float[] levels = GameWorld.loadData(level.getLevelData(), saved, e.getKey().location().getPath() + ".");
            if (levels != null) { level.setRainLevel(levels[0]); level.setThunderLevel(levels[1]); }
        }
        registerVanillaCommands(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        ResourceKey<Level> dim = "the_nether".equals(saved.getProperty("player.dimension")) ? Level.NETHER : Level.OVERWORLD;
        double x = Double.parseDouble(saved.getProperty("player.x", "-23.5")), z = Double.parseDouble(saved.getProperty("player.z", "0.5"));
        double y = Double.parseDouble(saved.getProperty("player.y", "" + (GameWorld.ground(-24, 0) + 1)));
        join(dim, x, y, z, Float.parseFloat(saved.getProperty("player.yRot", "0")));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        mods.start(mc, server);
    }

    private Path changesFile(ResourceKey<Level> dim) {
        return worldDir.resolve("blocks_" + dim.location().getPath() + ".txt");
    }

    private void loadLanguage() throws Exception {
        Map<String, String> table = new HashMap<>();
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        for (ModContainer mod : ModList.get().getSortedMods()) namespaces.add(mod.getModId());
        // Only en_us is loaded, straight from the classpath; vanilla loads the selected language
        // over an en_us fallback, from the resource packs.
        for (String ns : namespaces)
            try (InputStream in = Game.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in != null) Language.loadFromJson(in, table::put);
            }
        Language.inject(new Language(table));
    }

    /** Puts the player into a dimension on both sides: the server's player and level, then the client's level and player. */
    private void join(ResourceKey<Level> dim, double x, double y, double z, float yRot) {
        ServerLevel level = server.getLevel(dim);
        serverPlayer = new ServerPlayer(level);
        serverPlayer.setYRot(yRot);
        serverPlayer.moveTo(x, y, z);
        ClientLevel clientLevel = clientLevels.computeIfAbsent(dim, d -> new ClientLevel(d, stores.get(d)));
        mc.setLevel(clientLevel);
        player = new LocalPlayer(clientLevel);
        player.setYRot(yRot);
        player.moveTo(x, y, z);
        clientLevel.addEntity(player);
        mc.player = player;
        level.addNewPlayer(serverPlayer);
        vy = 0;
    }

    @Override
    public synchronized String apply(String line) {
        out.setLength(0);
        try {
            run(line.trim());
        } catch (Exception e) {
            e.printStackTrace();
            print("error: " + e);
        }
        return out.toString().stripTrailing();
    }

    private void print(String s) { out.append(s).append('\n'); }

    private void run(String line) throws Exception {
        if (quit) { print("the game has ended"); return; }
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) { command(line); return; }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                print(String.format(Locale.ROOT, "ticked %d: game time %d, day time %d, rain %.2f, thunder %.2f", n,
                        mc.level.getGameTime(), mc.level.getDayTime(), mc.level.getRainLevel(1), mc.level.getThunderLevel(1)));
            }
            case "walk" -> {
                double dx = Double.parseDouble(w[1]), dz = Double.parseDouble(w[2]), len = Math.sqrt(dx * dx + dz * dz);
                walkX = len == 0 ? 0 : dx / len;
                walkZ = len == 0 ? 0 : dz / len;
                walkTicks = Integer.parseInt(w[3]);
                for (int n = walkTicks; n > 0; n--) tick();
                print("at " + where());
            }
            case "tp" -> {
                double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]), z = Double.parseDouble(w[3]);
                player.moveTo(x, y, z);
                serverPlayer.moveTo(x, y, z);
                vy = 0;
                print("teleported to " + where());
            }
            case "setblock" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                boolean changed = serverPlayer.serverLevel().setBlock(pos, GameWorld.parse(w[4]), 3);
                print(changed ? "Changed the block at " + w[1] + ", " + w[2] + ", " + w[3] + " to " + GameWorld.name(mc.level.getBlockState(pos))
                        : "Could not set the block");
            }
            // The entity type in w[1] is not read, so this always summons lightning, unlike
            // vanilla's /summon, which spawns the named type.
            case "summon" -> lightning(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "explode" -> {
                boolean wind = w.length > 5 && w[5].equals("wind");
                connection.handleExplosion(new ClientboundExplodePacket(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Float.parseFloat(w[4]),
                        wind ? ParticleTypes.GUST_EMITTER_SMALL : ParticleTypes.EXPLOSION, wind ? ParticleTypes.GUST_EMITTER_LARGE : ParticleTypes.EXPLOSION_EMITTER));
                print((wind ? "wind burst" : "explosion") + " sent to the client at " + w[1] + " " + w[2] + " " + w[3] + " power " + w[4]);
            }
            case "dimension" -> {
                ResourceKey<Level> to = w[1].endsWith("nether") ? Level.NETHER : Level.OVERWORLD, from = mc.level.dimension();
                if (to == from) { print("already in " + w[1]); return; }
                serverPlayer.serverLevel().removePlayerImmediately(serverPlayer);
                player.discard();
                double y = to == Level.NETHER ? GameWorld.NETHER_FLOOR + 1 : GameWorld.ground(-24, 0) + 1;
                double x = to == Level.NETHER ? 0.5 : -23.5, z = 0.5;
                join(to, x, y, z, player.getYRot());
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(serverPlayer, from, to));
                print("now in " + to.location() + " at " + where());
            }
            case "config" -> config(w);
            case "screen" -> screen();
            case "where" -> print(where());
            case "quit" -> quit();
            default -> {
                if (!mods.word(w, this::print))
                    print("unknown word " + w[0] + " (tick, walk, tp, setblock, summon, explode, dimension, config, screen, where, quit, /command; " + GameMods.WORDS + ")");
            }
        }
    }

    private String where() {
        BlockPos pos = player.blockPosition();
        // Uses the biome's base temperature; vanilla's snow test uses a temperature that is
        // lowered with height, so high ground can snow where this label reads warm.
        float t = mc.level.getBiome(pos).value().getBaseTemperature();
        return String.format(Locale.ROOT, "%.2f %.2f %.2f in %s (biome temperature %.1f: %s, %s)", player.getX(), player.getY(), player.getZ(),
                mc.level.dimension().location(), t, t < 0.15F ? "snowy" : t > 1.5F ? "hot" : "warm",
                player.onGround() ? "on ground" : "airborne");
    }

    // The loop ----------------------------------------------------------------------------------------------------

    private void tick() {
        // Only LevelTickEvent.Post is posted here; NeoForge also posts LevelTickEvent.Pre before
        // each level tick.
        for (ServerLevel level : server.getAllLevels()) {
            level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.level.tick(() -> true);
        move(); // the local player moves inside the client level's tick, as in the game: ClientTickEvent.Post sees x - xo
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mc.getSoundManager().tick(mc.isPaused());
        frame();
    }

    /** The player's movement: walking speed, gravity and drag, ground collision, step sounds; the server's player follows. */
    private void move() {
        player.setOldPosAndRot();
        double dx = 0, dz = 0;
        if (walkTicks > 0) {
            walkTicks--;
            dx = walkX * WALK_SPEED;
            dz = walkZ * WALK_SPEED;
            player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
        double x0 = player.getX(), z0 = player.getZ();
        player.move(dx, vy, dz);
        if (player.verticalCollision) vy = 0;
        // Auto-jump: walking into a step too high to step onto jumps it, as the game's auto-jump option does.
        if (player.horizontalCollision && player.onGround() && (dx != 0 || dz != 0)) vy = JUMP;
        vy = (vy - GRAVITY) * DRAG;
        // A player who falls this far is put back on the ground; vanilla instead deals
        // out-of-world damage to an entity below the minimum build height minus 64.
        if (player.getY() < mc.level.getMinBuildHeight() - 64) { player.moveTo(x0, GameWorld.ground(Mth.floor(x0), Mth.floor(z0)) + 1, z0); vy = 0; }
        double moved = Math.hypot(player.getX() - x0, player.getZ() - z0);
        if (player.onGround() && moved > 0) {
            moveDist += moved * 0.6;
            if (moveDist > nextStep) { nextStep = moveDist + 1; stepSound(); }
        }
        // The server's player copies the client position directly; vanilla sends movement packets
        // that the server checks before applying them.
        serverPlayer.setOldPosAndRot();
        serverPlayer.setYRot(player.getYRot());
        serverPlayer.setPos(player.getX(), player.getY(), player.getZ());
        serverPlayer.setOnGround(player.onGround());
    }

    private void stepSound() {
        BlockPos on = player.getOnPos();
        BlockState feet = mc.level.getBlockState(on.above()), below = mc.level.getBlockState(on);
        BlockState state = feet.is(Blocks.SNOW) ? feet : below;
        // Any block not named here steps as stone; vanilla takes each block's step sound from that
        // block's own sound type.
        String name = state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) ? "block.snow.step" : state.is(Blocks.POWDER_SNOW) ? "block.powder_snow.step"
                : state.is(Blocks.GRASS_BLOCK) ? "block.grass.step" : state.is(Blocks.DIRT) ? "block.gravel.step"
                : state.is(Blocks.OAK_PLANKS) || state.is(Blocks.OAK_LOG) ? "block.wood.step" : "block.stone.step";
        mc.getSoundManager().play(new SimpleSoundInstance(ResourceLocation.withDefaultNamespace(name), SoundSource.PLAYERS, 0.15F, 1.0F,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR, player.getX(), player.getY(), player.getZ(), false));
    }

    /** A frame: the game renderer's pipeline, then the debug screen's text (CustomizeGuiOverlayEvent.DebugText) when F3 is on. */
    private void frame() {
        // Renders once per tick at partial tick 1.0; vanilla renders as many frames as it can
        // between ticks, each at its own partial tick.
        mods.frame(mc.gameRenderer.render(1.0F));
        debugLines.clear();
        if (!mc.getDebugOverlay().showDebugScreen()) return;
        ArrayList<String> left = new ArrayList<>(List.of("Minecraft 1.21.1 (stand-in host)", "XYZ: " + where())), right = new ArrayList<>(List.of("Java " + Runtime.version()));
        int l = left.size(), r = right.size();
        NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left, right));
        left.subList(l, left.size()).forEach(s -> debugLines.add("F3 left: " + s));
        right.subList(r, right.size()).forEach(s -> debugLines.add("F3 right: " + s));
    }

    private void screen() {
        GameRenderer.FrameReport f = mc.gameRenderer.lastFrame();
        if (f == null) { print("no frame yet (tick first)"); return; }
        print("frame " + f.frame() + " in " + mc.level.dimension().location() + " at " + where());
        debugLines.forEach(this::print);
        print(String.format(Locale.ROOT, "fog: start %.1f end %.1f colour %.3f %.3f %.3f (sky fog %.1f..%.1f; fog colour %.3f %.3f %.3f)",
                f.fogStart(), f.fogEnd(), f.shaderFogColor()[0], f.shaderFogColor()[1], f.shaderFogColor()[2], f.skyFogStart(), f.skyFogEnd(),
                f.fogColor()[0], f.fogColor()[1], f.fogColor()[2]));
        print(String.format(Locale.ROOT, "sky colour %s, cloud colour %s, sky darken %.3f", rgb(f.skyColor()), rgb(f.cloudColor()), f.skyDarken()));
        int flakes = 0, cover = 0;
        for (var e : f.drawnQuads().entrySet()) {
            if (e.getKey().contains("flakes")) flakes += e.getValue();
            if (e.getKey().contains("snow_cover")) cover += e.getValue();
        }
        print("flake quads " + flakes + ", cover quads " + cover + ", snowy leaf quads " + f.quadsWithSprite("leaf_snow"));
        print("vanilla precipitation: " + f.precipitation() + " " + f.weatherColumns());
        print("drawn: " + f.drawnQuads());
        List<SoundEngine.Playing> playing = mc.getSoundManager().playing();
        if (playing.isEmpty()) print("sounds: none playing");
        for (SoundEngine.Playing p : playing)
            print(String.format(Locale.ROOT, "sound %s volume %.3f gain %.3f lowpass %s", p.sound().getLocation(), p.sound().getVolume(), p.gain(),
                    Float.isNaN(p.lowPass()) ? "none" : String.format(Locale.ROOT, "%.3f", p.lowPass())));
        mods.screen(this::print);
    }

    private static String rgb(Vec3 c) {
        return c == null ? "-" : String.format(Locale.ROOT, "%.3f %.3f %.3f", c.x, c.y, c.z);
    }

    // Commands, lightning, config, quit -----------------------------------------------------------------------------

    private CommandSourceStack source() {
        return new CommandSourceStack(server, serverPlayer.serverLevel(), serverPlayer.position(), Commands.LEVEL_OWNERS, "Player",
                serverPlayer, c -> print(c.getString()));
    }

    private void command(String line) {
        int result = commands.performPrefixedCommand(source(), line);
        if (out.isEmpty()) print("(result " + result + ")");
    }

    /** Vanilla's /weather (clear|rain|thunder) [seconds] and /time (set|add). */
    private static void registerVanillaCommands(CommandDispatcher<CommandSourceStack> d) {
        var weather = Commands.literal("weather").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (String kind : List.of("clear", "rain", "thunder"))
            weather.then(Commands.literal(kind).executes(c -> weather(c, kind, -1))
                    .then(Commands.argument("duration", IntegerArgumentType.integer(1, 1_000_000))
                            .executes(c -> weather(c, kind, IntegerArgumentType.getInteger(c, "duration") * 20))));
        d.register(weather);
        d.register(Commands.literal("time").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set").then(Commands.argument("time", StringArgumentType.word()).executes(c -> {
                    String t = StringArgumentType.getString(c, "time");
                    // Numbers are read as plain ticks, and anything else throws; vanilla's /time
                    // also accepts unit suffixes such as s and d.
                    int time = switch (t) { case "day" -> 1000; case "noon" -> 6000; case "night" -> 13000; case "midnight" -> 18000; default -> Integer.parseInt(t); };
                    for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
                    c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", time), true);
                    return time;
                })))
                .then(Commands.literal("add").then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE)).executes(c -> {
                    int add = IntegerArgumentType.getInteger(c, "time");
                    for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(level.getDayTime() + add);
                    long now = c.getSource().getLevel().getDayTime();
                    // Reports and returns the full day time; vanilla's /time reports the day time
                    // modulo 24000.
                    c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.time.set", "Set the time to %s", now), true);
                    return (int) now;
                }))));
    }

    private static int weather(CommandContext<CommandSourceStack> c, String kind, int ticks) {
        ServerLevel level = c.getSource().getServer().overworld();
        RandomSource random = level.getRandom();
        switch (kind) {
            case "clear" -> level.setWeatherParameters(ticks < 0 ? 12000 + random.nextInt(168001) : ticks, 0, false, false);
            case "rain" -> level.setWeatherParameters(0, ticks < 0 ? 12000 + random.nextInt(12001) : ticks, true, false);
            default -> level.setWeatherParameters(0, ticks < 0 ? 3600 + random.nextInt(12001) : ticks, true, true);
        }
        String text = switch (kind) { case "clear" -> "Set the weather to clear"; case "rain" -> "Set the weather to rain"; default -> "Set the weather to rain & thunder"; };
        c.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.weather.set." + kind, text), true);
        return ticks;
    }

    private void lightning(double x, double y, double z) {
        ServerLevel level = serverPlayer.serverLevel();
        LightningBolt bolt = new LightningBolt(level);
        bolt.moveTo(x, y, z);
        if (!level.addFreshEntity(bolt)) { print("lightning at " + x + " " + y + " " + z + ": cancelled on the server"); return; }
        LightningBolt seen = new LightningBolt(mc.level);
        seen.moveTo(x, y, z);
        mc.level.addEntity(seen);
        if (mc.level.getEntity(seen.getId()) == null) { print("Summoned new Lightning Bolt; the client dropped it (no flash, no thunder)"); return; }
        // Thunder and impact play at once on summon; vanilla plays them from the bolt's own tick
        // on the client.
        for (String s : List.of("entity.lightning_bolt.thunder", "entity.lightning_bolt.impact"))
            mc.getSoundManager().play(new SimpleSoundInstance(ResourceLocation.withDefaultNamespace(s), SoundSource.WEATHER, s.endsWith("thunder") ? 10000F : 2F,
                    0.8F + mc.level.random.nextFloat() * 0.2F, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
        print("Summoned new Lightning Bolt");
    }

    private void config(String[] w) {
        ModContainer mod = ModList.get().getModContainerById("hoarfrost").orElseThrow();
        var factory = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        ConfigurationScreen screen = (ConfigurationScreen) factory.createScreen(mod, null);
        if (w.length == 1) { print(screen.getTitle().getString()); screen.lines().forEach(this::print); return; }
        ModConfig.Type type = w[1].equals("common") ? ModConfig.Type.COMMON : ModConfig.Type.CLIENT;
        ConfigurationScreen.Entry entry = screen.find(w[2], type);
        if (entry == null) { print("no " + w[1] + " setting " + w[2]); return; }
        entry.set(w[3]);
        print(entry.label() + " (" + w[1] + " " + w[2] + ") set to " + entry.valueText() + "; saved to " + entry.config().getFileName());
    }

    private void quit() throws Exception {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        server.saveAllChunks(false, true, true);
        Properties saved = new Properties();
        for (var e : stores.entrySet()) {
            ServerLevel level = server.getLevel(e.getKey());
            GameWorld.saveData(level.getLevelData(), level.getRainLevel(1), level.getThunderLevel(1) / Math.max(1e-6F, level.getRainLevel(1)), saved,
                    e.getKey().location().getPath() + ".");
            WorldStore fresh = e.getKey() == Level.OVERWORLD ? GameWorld.overworld() : GameWorld.nether();
            GameWorld.saveChanges(e.getValue(), fresh, GameWorld.R, e.getValue().getMinBuildHeight() == 0 ? 28 : 40, 140, changesFile(e.getKey()));
        }
        saved.setProperty("player.dimension", mc.level.dimension().location().getPath());
        saved.setProperty("player.x", "" + player.getX());
        saved.setProperty("player.y", "" + player.getY());
        saved.setProperty("player.z", "" + player.getZ());
        saved.setProperty("player.yRot", "" + player.getYRot());
        try (Writer w = Files.newBufferedWriter(worldDir.resolve("level.properties"))) { saved.store(w, "Hoarfrost host world"); }
        mc.setLevel(null);
        mc.player = null;
        mc.getSoundManager().destroy();
        quit = true;
        print("saved the world to " + dir.relativize(worldDir) + "; bye");
    }
}
