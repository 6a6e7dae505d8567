// Part of the stand-in game host: the bridged mods of a game started with --mods: declares them to ModList, starts them,
// drives them (host words; Distant Horizons' fog event each frame) and shows on the screen what Hoarfrost's bridges did.
package net.minecraft.client.main;

import com.macatmovie.livingwind.api.WindApi;
import com.macatmovie.livingwind.wind.WindSnapshot;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiFogFalloff;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;
import com.seibel.distanthorizons.common.wrappers.block.TintWithoutLevelOverrider;
import com.seibel.distanthorizons.common.wrappers.world.BiomeWrapper;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.ModList;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import pigcart.particlerain.ParticleRain;
import sereneseasons.api.season.Season;
import sereneseasons.api.season.SeasonHelper;

/** Each bridge's host part sits in its own nested class, so a mod's stand-in classes are touched only when it is loaded. */
final class GameMods {
    static final String WORDS = "season <sub-season|day>, livingwind <strength> <degrees>|off, sable platform x y z [yaw], "
            + "dh on|off|<chunks>, shaderpack on|off";
    private final Map<String, String> mods;
    private final List<Bridge> bridges = new ArrayList<>();
    private Minecraft mc;
    private MinecraftServer server;

    /** Declares the mods named by --mods to ModList (before the mods load, as FML finds them). */
    GameMods(String[] args) {
        mods = Main.mods(args);
        // Known words are still answered when their mod was not given to --mods, with a hint
        // naming the --mods id: "dh" points to distanthorizons, while "livingwind" and "sable"
        // name themselves.
        mods.forEach((id, version) -> ModList.get().declare(id, version));
    }

    /** Starts the declared mods' stand-ins once the world is up. */
    void start(Minecraft mc, MinecraftServer server) {
        this.mc = mc;
        this.server = server;
        for (String id : mods.keySet())
            bridges.add(switch (id) {
                case "sereneseasons" -> new Seasons();
                case "livingwind" -> new Wind();
                case "sable" -> new Sable();
                case "distanthorizons" -> new Dh();
                case "particlerain" -> new Rain();
                default -> new Shaders();
            });
    }

    private interface Bridge {
        default boolean word(String[] w, Consumer<String> out) { return false; }

        default void frame(GameRenderer.FrameReport frame) { }

        void screen(Consumer<String> out);
    }

    /** A host word for a bridged mod; false when it is none. */
    boolean word(String[] w, Consumer<String> out) {
        for (Bridge b : bridges) if (b.word(w, out)) return true;
        if (!List.of("season", "livingwind", "sable", "dh", "shaderpack").contains(w[0])) return false;
        out.accept(w[0] + ": that mod is not loaded (start with --mods " + switch (w[0]) {
            case "season" -> "sereneseasons"; case "dh" -> "distanthorizons"; case "shaderpack" -> "iris"; default -> w[0]; } + ")");
        return true;
    }

    void frame(GameRenderer.FrameReport frame) { bridges.forEach(b -> b.frame(frame)); }

    void screen(Consumer<String> out) {
        if (!mods.isEmpty()) out.accept("mods: " + mods);
        bridges.forEach(b -> b.screen(out));
    }

    private ServerLevel serverLevel() { return server.getLevel(mc.level.dimension()); }

    // The host is built before the mod, so it reaches the mod's code by name: a public method of an object, or a static one
    // of a class named under com.galtaria.hoarfrost; and a field (also private, read for the screen only).
    private static Object call(Object target, String method, Object... args) {
        try {
            Class<?> type = target instanceof String name ? Class.forName("com.galtaria.hoarfrost." + name) : target.getClass();
            for (Method m : type.getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target instanceof String ? null : target, args);
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof String n ? Class.forName("com.galtaria.hoarfrost." + n) : target.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof String ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String f2(float... v) {
        StringBuilder s = new StringBuilder();
        for (float x : v) s.append(s.isEmpty() ? "" : " ").append(String.format(Locale.ROOT, "%.2f", x));
        return s.toString();
    }

    private final class Seasons implements Bridge {
        @Override public boolean word(String[] w, Consumer<String> out) {
            if (!w[0].equals("season")) return false;
            int day = w[1].matches("\\d+") ? Integer.parseInt(w[1])
                    : Season.SubSeason.valueOf(w[1].toUpperCase(Locale.ROOT)).ordinal() * SeasonHelper.SUB_SEASON_TICKS / 24000;
            // Only the day count moves and the time of day is kept: a level at day time 30500 set
            // to day 3 gets 3 * 24000 + 6500 = 78500.
            for (ServerLevel level : server.getAllLevels()) level.setDayTime(day * 24000L + Math.floorMod(level.getDayTime(), 24000L));
            out.accept("day " + day + ": " + SeasonHelper.getSeasonState(mc.level).getSubSeason().getSerializedName());
            return true;
        }

        @Override public void screen(Consumer<String> out) {
            BlockPos pos = mc.player.blockPosition();
            int[] weights = (int[]) call("Config", "kindWeights");
            out.accept(String.format(Locale.ROOT, "Serene Seasons: %s (day %d); here %s with the season, %s by the biome alone; kind weights %s (without seasons %s)",
                    SeasonHelper.getSeasonState(mc.level).getSubSeason().getSerializedName(), mc.level.getDayTime() / 24000,
                    call("compat.Climate", "precipitationAt", mc.level, pos), mc.level.getBiome(pos).value().getPrecipitationAt(pos),
                    Arrays.toString((int[]) call("weather.SnowSchedule", "seasonWeights", weights, call("compat.Climate", "winter", mc.level))),
                    Arrays.toString(weights)));
        }
    }

    private final class Wind implements Bridge {
        @Override public boolean word(String[] w, Consumer<String> out) {
            if (!w[0].equals("livingwind")) return false;
            WindApi.set(w[1].equals("off") ? null : new WindSnapshot(Float.parseFloat(w[1]), Float.parseFloat(w[2])));
            out.accept(w[1].equals("off") ? "Living Wind: no wind" : "Living Wind: strength " + w[1] + " towards " + w[2] + " degrees");
            return true;
        }

        @Override public void screen(Consumer<String> out) {
            Object c = call("client.ClientWeather", "conditions");
            WindSnapshot wind = WindApi.get(serverLevel());
            out.accept((wind == null ? "Living Wind: no wind here" : String.format(Locale.ROOT, "Living Wind: strength %.2f towards %.0f degrees",
                    wind.strength(), wind.directionDegrees())) + String.format(Locale.ROOT, "; the snow's wind: direction %s, %.1f m/s",
                    f2((float) field(c, "windDirX"), (float) field(c, "windDirZ")), (float) field(c, "windSpeed") * 20));
        }
    }

    private final class Sable implements Bridge {
        /** A sub-level: its blocks at a plot far away in the same level, placed over the world by its pose. */
        private record Platform(UUID getUniqueId, BoundingBox3dc boundingBox, Pose3dc logicalPose) implements SubLevelAccess { }

        private final List<Platform> platforms = new ArrayList<>();
        /** Per platform, over the frames since it was placed: near flakes seen in its box, and in the same space beside it. */
        private final List<int[]> seen = new ArrayList<>();

        @Override public boolean word(String[] w, Consumer<String> out) {
            if (!w[0].equals("sable")) return false;
            // Each platform gets its own plot, 64 blocks further east than the one before and far
            // outside the generated world; platform 2 sits at x 100128.
            int n = platforms.size(), px = 100_000 + 64 * n, py = 100, pz = 100_000;
            ServerLevel level = serverLevel();
            BlockState planks = Blocks.OAK_PLANKS.defaultBlockState();
            for (int x = px; x < px + 5; x++) for (int z = pz; z < pz + 5; z++) level.setBlock(new BlockPos(x, py, z), planks, 3);
            double yaw = w.length > 5 ? Math.toRadians(Double.parseDouble(w[5])) : 0;
            Pose3d pose = new Pose3d(new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])),
                    new Quaterniond().rotationY(yaw), new Vector3d(px + 2.5, py, pz + 2.5));
            BoundingBox3d box = new BoundingBox3d(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
            for (int c = 0; c < 8; c++) {
                // The bits of c pick the corners: bit 0 adds 5 to x, bit 1 adds 1 to y, bit 2 adds
                // 5 to z. All eight corners of the 5x1x5 slab are posed, and the box grows until
                // it holds them all.
                Vector3d p = pose.transformPosition(new Vector3d(px + 5 * (c & 1), py + (c >> 1 & 1), pz + 5 * (c >> 2)));
                box = new BoundingBox3d(Math.min(box.minX, p.x), Math.min(box.minY, p.y), Math.min(box.minZ, p.z),
                        Math.max(box.maxX, p.x), Math.max(box.maxY, p.y), Math.max(box.maxZ, p.z));
            }
            Platform platform = new Platform(UUID.nameUUIDFromBytes(("platform" + n).getBytes()), box, pose);
            platforms.add(platform);
            seen.add(new int[2]);
            SableCompanion.INSTANCE.add(level, platform);
            SableCompanion.INSTANCE.add(mc.level, platform);
            out.accept(String.format(Locale.ROOT, "Sable: platform %d (5x1x5 planks at plot %d %d %d) over %s, box %s .. %s", n, px, py, pz,
                    f2((float) pose.position.x, (float) pose.position.y, (float) pose.position.z),
                    f2((float) box.minX, (float) box.minY, (float) box.minZ), f2((float) box.maxX, (float) box.maxY, (float) box.maxZ)));
            return true;
        }

        @Override public void frame(GameRenderer.FrameReport frame) {
            Object sim = platforms.isEmpty() ? null : field("client.SnowClient", "simulation");
            for (int i = 0; i < platforms.size() && sim != null; i++) {
                BoundingBox3dc b = platforms.get(i).boundingBox();
                seen.get(i)[0] += flakes(sim, b, 0);
                // The second count shifts the box south by its own depth plus two blocks. That
                // gives an equal space of air beside the platform to compare against.
                seen.get(i)[1] += flakes(sim, b, b.maxZ() - b.minZ() + 2);
            }
        }

        @Override public void screen(Consumer<String> out) {
            if (platforms.isEmpty()) out.accept("Sable: no sub-levels (sable platform x y z [yaw])");
            Object sim = field("client.SnowClient", "simulation");
            for (int i = 0; i < platforms.size(); i++) {
                BoundingBox3dc b = platforms.get(i).boundingBox();
                double cx = (b.minX() + b.maxX()) / 2, cz = (b.minZ() + b.maxZ()) / 2;
                out.accept(String.format(Locale.ROOT, "Sable: platform %s: the snow's air top there %s (ground %d); "
                        + "near flakes seen in its box since placed %d, in as much air beside it %d", f2((float) cx, (float) b.minY(), (float) cz),
                        sim == null ? "-" : call(call(sim, "air"), "top", cx, cz), mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(cx), (int) Math.floor(cz)), seen.get(i)[0], seen.get(i)[1]));
            }
        }

        /** Near flakes (kind 1) in the box (shifted south by dz). */
        private static int flakes(Object sim, BoundingBox3dc b, double dz) {
            if (sim == null) return 0;
            Object f = call(sim, "flakes");
            byte[] kind = (byte[]) field(f, "kind");
            double[] x = (double[]) field(f, "x"), y = (double[]) field(f, "y"), z = (double[]) field(f, "z");
            int n = 0, high = (int) call(f, "highWater");
            for (int i = 0; i < high; i++)
                if (kind[i] == 1 && b.contains(x[i], y[i], z[i] - dz)) n++;
            return n;
        }
    }

    private final class Dh implements Bridge {
        private DhApiMutableFogRenderParam own, fog;

        @Override public boolean word(String[] w, Consumer<String> out) {
            if (!w[0].equals("dh")) return false;
            var graphics = DhApi.Delayed.configs.graphics();
            if (w[1].equals("on") || w[1].equals("off")) graphics.renderingEnabled().setValue(w[1].equals("on"));
            else graphics.chunkRenderDistance().setValue(Integer.parseInt(w[1]));
            out.accept("Distant Horizons: rendering " + graphics.renderingEnabled().getValue() + ", " + graphics.chunkRenderDistance().getValue() + " chunks");
            return true;
        }

        /** Distant Horizons' LOD pass: its far fog (its defaults, in the world's fog colour), handed to the before-fog event. */
        @Override public void frame(GameRenderer.FrameReport frame) {
            if (!DhApi.Delayed.configs.graphics().renderingEnabled().getValue()) { fog = null; return; }
            float[] c = frame.fogColor();
            own = new DhApiMutableFogRenderParam(0.4F, 1.0F, 0F, 1F, EDhApiFogFalloff.EXPONENTIAL_SQUARED, new Color(c[0], c[1], c[2]));
            // Only fog is handed to the event, so listeners can change it while own keeps the
            // unchanged defaults. The screen shows both.
            fog = new DhApiMutableFogRenderParam(0.4F, 1.0F, 0F, 1F, EDhApiFogFalloff.EXPONENTIAL_SQUARED, own.getFogColor());
            DhApi.events.fireAllEvents(DhApiBeforeFogRenderEvent.class, new DhApiBeforeFogRenderEvent.EventParam(fog));
        }

        @Override public void screen(Consumer<String> out) {
            out.accept(fog == null ? "Distant Horizons: not rendering" : "Distant Horizons: far fog " + fog(fog) + " (its own " + fog(own) + ")");
            BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState();
            StringBuilder s = new StringBuilder("Distant Horizons: LOD oak leaf colour");
            for (BlockPos pos : List.of(new BlockPos(-30, 70, -12), new BlockPos(24, 70, -12))) {
                BlockAndTintGetter lod = new TintWithoutLevelOverrider(new BiomeWrapper(mc.level.getBiome(pos)));
                s.append(String.format(Locale.ROOT, "; at %d %d: %06X (in the level %06X)", pos.getX(), pos.getZ(),
                        mc.getBlockColors().getColor(leaves, lod, pos, 0) & 0xFFFFFF, mc.getBlockColors().getColor(leaves, mc.level, pos, 0) & 0xFFFFFF));
            }
            out.accept(s.toString());
        }

        private static String fog(DhApiMutableFogRenderParam p) {
            Color c = p.getFogColor();
            return String.format(Locale.ROOT, "start %.3f end %.3f %s thickness %.1f..%.1f colour %s", p.getFarFogStartPercent(), p.getFarFogEndPercent(),
                    p.getFarFogFalloff(), p.getFarFogMinThickness(), p.getFarFogMaxThickness(), f2(c.getRed() / 255F, c.getGreen() / 255F, c.getBlue() / 255F));
        }
    }

    private final class Rain implements Bridge {
        Rain() { ParticleRain.init(); }

        @Override public void screen(Consumer<String> out) {
            Vector3f w = ParticleRain.wind, o = ParticleRain.ownWind;
            long playing = mc.getSoundManager().playing().stream().filter(p -> p.sound().getLocation().getNamespace().equals("particlerain")).count();
            out.accept(String.format(Locale.ROOT, "Particle Rain: wind %s (its own %s); vanilla weather passes skipped %d; snow sounds played %d, playing %d",
                    f2(w.x, w.y, w.z), f2(o.x, o.y, o.z), ParticleRain.skippedWeather, ParticleRain.snowSounds, playing));
        }
    }

    private final class Shaders implements Bridge {
        private int switches, before, after, last;
        private boolean switched;

        @Override public boolean word(String[] w, Consumer<String> out) {
            if (!w[0].equals("shaderpack")) return false;
            Iris.toggleShaders(w[1].equals("on"));
            switches++;
            switched = true;
            out.accept("Iris: shader pack " + w[1]);
            return true;
        }

        /** The cover quads drawn: CoverRenderer drops its meshes when a pack turns on or off and rebuilds them over the next frames. */
        @Override public void frame(GameRenderer.FrameReport frame) {
            int cover = frame.drawnQuads().entrySet().stream().filter(e -> e.getKey().contains("snow_cover")).mapToInt(Map.Entry::getValue).sum();
            if (switched) { before = last; after = cover; switched = false; }
            last = cover;
        }

        @Override public void screen(Consumer<String> out) {
            Iris.Pipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
            out.accept("Iris: shader pack " + (pipeline == null ? "off" : "on, weather phase entered " + pipeline.weatherPhases + " times")
                    + (switches == 0 ? "" : "; switched " + switches + " times; cover quads drawn the frame before the last switch " + before
                    + ", the frame after " + after + ", now " + last) + "; shader data texture "
                    + (mc.getTextureManager().registered().containsKey(ResourceLocation.fromNamespaceAndPath("hoarfrost", "shader_data"))
                    ? "registered" : "not made (it needs a GL context)"));
        }
    }
}
