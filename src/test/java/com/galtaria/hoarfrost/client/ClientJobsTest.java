package com.galtaria.hoarfrost.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's jobs (C1 to C14) through the whole game as the stand-in host starts it: one game fed console lines,
 * checked by what it prints (F3 lines, frame report, sounds) and, where the screen shows nothing (dents, grain speeds,
 * sky flash, simulation identity), by the mod's state read through the game's class loader. Cold land is x < 0, warm land x >= 0; a forced blizzard
 * runs throughout. Each test moves to its own spot. C4 restarts the game on the same folder, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    @TempDir
    static Path dir;
    static Function<String, String> game;

    @BeforeAll
    static void start() throws Exception {
        game = net.minecraft.client.main.Main.start(dir);
        run("config client quality LOW", "/hoarfrost weather blizzard", "tick 60");
    }

    @AfterAll
    static void quit() {
        if (game != null) game.apply("quit");
    }

    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.apply(line)).append('\n');
        return out.toString();
    }

    /** Ticks n times, then the screen (F3 lines, frame report, sounds). */
    static String screen(int n) {
        return run("tick " + n, "screen");
    }

    static double num(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), "no " + regex + " in\n" + text);
        return Double.parseDouble(m.group(1));
    }

    static double depth(String screen) { return num(screen, "Snow here ([\\d.]+)"); }

    /** A static field of the running game's own class (its class loader, not the test's). */
    static Object gameStatic(String cls, String field) throws Exception {
        var f = Class.forName(cls, true, game.getClass().getClassLoader()).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(Object target, String method, Object... args) throws Exception {
        for (var m : target.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        throw new NoSuchMethodException(method);
    }

    static Object simulation() throws Exception { return gameStatic("com.galtaria.hoarfrost.client.SnowClient", "simulation"); }

    static Object level() throws Exception {
        Object mc = Class.forName("net.minecraft.client.Minecraft", true, game.getClass().getClassLoader()).getMethod("getInstance").invoke(null);
        return mc.getClass().getField("level").get(mc);
    }

    static <T> T field(Object o, String name) throws Exception {
        @SuppressWarnings("unchecked") T t = (T) o.getClass().getField(name).get(o);
        return t;
    }

    /** A private field of one of the mod's objects. */
    static Object hidden(Object o, String name) throws Exception {
        var f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    @Order(1)
    void c02SimulatedSnowfallReplacesVanillaSnow() {
        String cold = screen(1);
        assertTrue(num(cold, "Flakes (\\d+) near") > 0 && num(cold, "(\\d+) far") > 0 && num(cold, "(\\d+) stream") > 0, cold);
        assertTrue(num(cold, "flake quads (\\d+)") > 0 && cold.contains("vanilla precipitation: NONE"), cold);
        String off = run("config client snowfall.enabled false") + screen(1);
        run("config client snowfall.enabled true");
        assertTrue(num(off, "flake quads (\\d+)") == 0 && off.contains("vanilla precipitation: SNOW"), off);
        String warm = run("tp 30.5 70 0.5") + screen(1);
        assertTrue(warm.contains("vanilla precipitation: RAIN"), warm);
    }

    @Test
    @Order(2)
    void c03CoverBuildsInColdLandOnly() {
        String warm = run("tp 30.5 70 0.5") + screen(1) + screen(40);
        assertFalse(Pattern.compile("Snow here 0\\.0*[1-9]").matcher(warm).find(), warm);
        double before = depth(run("tp -23.5 64 0.5") + screen(40));
        String after = screen(100);
        assertTrue(depth(after) > before && before > 0.1, before + "\n" + after);
        assertTrue(num(after, "cover quads (\\d+)") > 1000, after);
    }

    @Test
    @Order(3)
    void c12LightningCancelledWhileSnowy() throws Exception {
        // 250 blocks away the server lets the bolt through; the client drops it in snowy land, not in warm land.
        assertTrue(run("summon lightning 250 64 0.5").contains("the client dropped it"));
        String warm = run("tp 30.5 70 0.5", "tick 40", "summon lightning 250 64 0.5");
        assertFalse(warm.contains("dropped"), warm);
        run("tick 1");
        assertEquals(2, call(level(), "getSkyFlashTime"), "the bolt lights the sky in warm land");
    }

    @Test
    @Order(4)
    void c01ServerKindReachesClientThenOwnSchedule() throws Exception {
        String[] weights = {"lightSnow", "snow", "heavySnow", "lightBlizzard", "blizzard"};
        run("tp 30.5 70 0.5");
        assertTrue(screen(1).contains("Hoarfrost: blizzard (server)"));
        assertTrue(run("/hoarfrost weather heavy_snow", "tick 1", "screen").contains("Hoarfrost: heavy_snow (server)"));
        run("/hoarfrost weather blizzard");
        // The client's own schedule can then only pick large flakes; the server's packets stop reaching it.
        for (String w : weights) run("config common weather." + w + "Weight 0");
        var env = Class.forName("net.neoforged.fml.loading.FMLEnvironment", true, game.getClass().getClassLoader()).getField("dist");
        Object dist = env.get(null);
        env.set(null, Enum.valueOf(dist.getClass().asSubclass(Enum.class), "DEDICATED_SERVER"));
        try {
            String fresh = screen(150), stale = screen(60);
            assertTrue(fresh.contains("Hoarfrost: blizzard (server)"), fresh);
            assertTrue(stale.contains("Hoarfrost: heavy_large_flakes, snow"), stale);
        } finally {
            env.set(null, dist);
            for (int i = 0; i < weights.length; i++) run("config common weather." + weights[i] + "Weight " + new int[] {4, 5, 3, 2, 1}[i]);
        }
        assertTrue(screen(40).contains("Hoarfrost: blizzard (server)"));
    }

    @Test
    @Order(5)
    void c08SnowyLeavesInColdLand() {
        // Facing north (walk 0 -1) so the crown is inside the view: from spawn the camera faces south and culls the tree.
        String warm = run("tp 24.5 68 -8.5", "walk 0 -1 1") + screen(1);
        assertTrue(num(warm, "cutout_mipped=(\\d+)") > 0 && num(warm, "snowy leaf quads (\\d+)") == 0, warm);
        String cold = run("tp -29.5 64 -8.5", "walk 0 -1 1") + screen(1);
        assertTrue(num(cold, "snowy leaf quads (\\d+)") > 0, cold);
        String off = run("config client ground.snowyLeaves false") + screen(1);
        assertEquals(0, num(off, "snowy leaf quads (\\d+)"), off);
        assertTrue(num(run("config client ground.snowyLeaves true") + screen(1), "snowy leaf quads (\\d+)") > 0);
    }

    @Test
    @Order(6)
    void c06ExplosionsAndWindChargesBlowSnow() throws Exception {
        String s0 = run("tp -25.5 64 -2.5") + screen(40);
        double vyBlast = burst("explode -24.5 64 -2.5 0.5");
        String s1 = screen(1);
        double vyWind = burst("explode -24.5 64 -2.5 0.5 wind");
        double d0 = depth(s0), d1 = depth(s1), d2 = depth(screen(1));
        assertTrue(d1 < d0 - 0.02 && num(s1, "(\\d+) powder") > num(s0, "(\\d+) powder") + 500, s0 + s1);
        // Same power, same spot one block off: the wind charge's rim lies farther out, so it strips a larger share...
        assertTrue((d1 - d2) / d1 > (d0 - d1) / d0, d0 + " " + d1 + " " + d2);
        // ...but throws the powder up more gently.
        assertTrue(vyBlast > vyWind, vyBlast + " " + vyWind);
    }

    /** Feeds an explosion line and answers the highest upward speed of the powder grains it raised. */
    static double burst(String line) throws Exception {
        Object flakes = call(simulation(), "flakes");
        byte[] kind = field(flakes, "kind"), before = kind.clone();
        float[] vy = field(flakes, "vy");
        run(line);
        double max = 0;
        for (int i = 0; i < kind.length; i++) if (kind[i] == 4 && before[i] != 4) max = Math.max(max, vy[i]);
        return max;
    }

    @Test
    @Order(7)
    void c05FootprintsPackThePath() throws Exception {
        Object chunk = call(call(simulation(), "cover"), "chunk", -2, 0);
        assertEquals(0, num(run("tp -25.5 64 2.5") + screen(1), "trodden ([\\d.]+)"));
        int dents = (int) call(chunk, "dentCount");
        String after = run("tp -26.5 64 2.5", "walk 1 0 15", "tp -25.5 64 2.5") + screen(1);
        assertTrue(num(after, "trodden ([\\d.]+)") > 0, after);
        assertTrue((int) call(chunk, "dentCount") > dents);
        // A fall of ten blocks is one landing, one dent (no footprint: the player never moves sideways).
        dents = (int) call(chunk, "dentCount");
        run("tp -27.5 74 6.5", "tick 30");
        assertEquals(dents + 1, (int) call(chunk, "dentCount"));
    }

    @Test
    @Order(8)
    void c07BlockChangesUpdateCover() throws Exception {
        assertTrue(depth(run("tp -15.5 65 8.5") + screen(1)) > 0.05);
        String lit = run("setblock -15 65 9 torch") + screen(10);
        assertEquals(0, depth(lit), lit);
        String dark = run("setblock -15 65 9 air") + screen(60);
        assertTrue(depth(dark) > 0, dark);
        Object flakes = call(simulation(), "flakes");
        int powder = (int) call(flakes, "count", (byte) 4);
        run("setblock -31 70 -13 air"); // a snowy leaf at the top of the cold oak's crown
        assertTrue((int) call(flakes, "count", (byte) 4) > powder + 20);
    }

    @Test
    @Order(9)
    void c09SnowHazePullsFogIn() {
        double hazed = num(run("tp -23.5 64 0.5") + screen(1), "fog: start [\\d.]+ end ([\\d.]+)");
        double plain = num(run("config client atmosphere.fog 0") + screen(1), "fog: start [\\d.]+ end ([\\d.]+)");
        run("config client atmosphere.fog 1");
        assertTrue(hazed < plain * 0.5, hazed + " " + plain);
    }

    @Test
    @Order(10)
    void c10BrightSkyAndNoFlash() throws Exception {
        String sky = "sky colour ([\\d.]+) ([\\d.]+) ([\\d.]+), cloud colour ([\\d.]+) [\\d.]+ [\\d.]+, sky darken ([\\d.]+)";
        Matcher on = Pattern.compile(sky).matcher(screen(1)), off = Pattern.compile(sky).matcher(run("config client atmosphere.brightSky false") + screen(1));
        run("config client atmosphere.brightSky true");
        assertTrue(on.find() && off.find());
        for (int g = 1; g <= 5; g++) assertTrue(Double.parseDouble(on.group(g)) > Double.parseDouble(off.group(g)), on.group() + " / " + off.group());
        call(level(), "setSkyFlashTime", 2);
        assertEquals(0, call(level(), "getSkyFlashTime"));
    }

    @Test
    @Order(11)
    void c11WindAndHush() {
        String storm = screen(1);
        assertTrue(num(storm, "sound hoarfrost:ambient\\.(?:wind|storm|howl) volume ([\\d.]+)") > 0.01, storm);
        String hushed = run("walk 1 0 15", "screen");
        assertTrue(num(hushed, "sound hoarfrost:step\\S+ volume [\\d.]+ gain [\\d.]+ lowpass ([\\d.]+)") < 1, hushed);
        String plain = run("config client sound.hush 0", "walk -1 0 15", "screen");
        run("config client sound.hush 1");
        assertTrue(Pattern.compile("sound \\S+step\\S+ .*lowpass none").matcher(plain).find(), plain);
    }

    @Test
    @Order(12)
    void c13DebugLines() {
        String[] lines = {"F3 right: Hoarfrost: blizzard \\(server\\), snow [\\d.]+ \\(land [\\d.]+\\), wind [\\d.]+ m/s, gust",
                "F3 right: Flakes \\d+ near, \\d+ far, \\d+ stream, \\d+ powder; drawn \\d+", "F3 right: Snow chunks [1-9]\\d*, meshes \\d+, quads \\d+",
                "F3 right: Snow here [\\d.]+ \\(trodden [\\d.]+\\), outside [\\d.]+"};
        String here = screen(1), nether = run("dimension the_nether") + screen(1), back = run("dimension overworld") + screen(20);
        for (String line : lines) assertTrue(Pattern.compile(line).matcher(here).find() && Pattern.compile(line).matcher(back).find(), line);
        assertFalse(nether.contains("Hoarfrost"), nether);
    }

    @Test
    @Order(13)
    void c14ConfigTakesEffectNextTick() throws Exception {
        Object sim = simulation();
        run("config client snowfall.density 2.0", "tick 1");
        assertSame(sim, simulation(), "density alone keeps the simulation");
        assertTrue(run("config client quality MEDIUM").contains("saved to hoarfrost-client.toml"));
        run("tick 1");
        assertNotSame(sim, simulation(), "a new quality builds a new simulation");
        assertEquals(6000, (int) field(call(simulation(), "settings"), "nearFlakes"));
        assertTrue(run("config").contains("Quality: MEDIUM"));
        assertTrue(Files.readString(dir.resolve("config/hoarfrost-client.toml")).contains("MEDIUM"));
        run("config client quality LOW", "config client snowfall.density 1.0", "tick 20");
    }

    @Test
    @Order(14)
    void c02WindFieldAndStream() throws Exception {
        // Beside the hut the blurred terrain stands above the ground: the air there is still a number.
        run("tp -42.5 68 5.5", "tick 40");
        Object air = call(simulation(), "air");
        float[] out = new float[3];
        for (int x = -60; x < -25; x++) for (int z = -20; z < 20; z++) {
            call(air, "sample", x + 0.5, (double) (int) call(air, "top", x + 0.5, z + 0.5), z + 0.5, out);
            assertTrue(Float.isFinite(out[0]) && Float.isFinite(out[1]) && Float.isFinite(out[2]), x + " " + z);
        }
        // Half the density: the stream fades down to half, not away.
        Object flakes = call(simulation(), "flakes");
        int before = (int) call(flakes, "count", (byte) 3);
        run("config client snowfall.density 0.5");
        try {
            for (int i = 0; i < 15; i++) assertTrue((int) call(flakes, "count", (byte) 3) > before * 0.4, run("tick 1"));
        } finally {
            run("config client snowfall.density 1.0");
        }
    }

    @Test
    @Order(15)
    void c03DistantCoverAndMeshesFollowTheLand() throws Exception {
        // A snow layer on the cold oak's crown: the far cover still takes the crown's depth there.
        Object far = call(gameStatic("com.galtaria.hoarfrost.client.SnowClient", "FAR"), "chunk", -2, -1);
        float[] depth = field(far, "depth");
        run("setblock -30 71 -12 snow", "tick 5");
        assertEquals(depth[4 << 4 | 3], depth[4 << 4 | 2], 1e-6); // x -29 (bare crown) and x -30
        // A far region is rebuilt when a chunk beside it changes, since its edge corners average that chunk's tops.
        Object renderer = gameStatic("com.galtaria.hoarfrost.client.SnowClient", "coverRenderer");
        run("tp -70.5 70 -70.5", "tick 100");
        Object region = ((java.util.Map<?, ?>) hidden(hidden(renderer, "far"), "regions")).get(-2L & 0xFFFFFFFFL | 1L << 32);
        long built = (long) hidden(region, "builtKey");
        run("setblock -64 75 70 stone", "tick 5");
        assertNotEquals(built, (long) hidden(region, "builtKey"));
        // Right after a teleport, before the cover lets the old chunks go, no mesh stays beyond the keep distance.
        while ((int) gameStatic("com.galtaria.hoarfrost.client.SnowClient", "ticks") % 10 != 0) run("tick 1");
        run("tp 60.5 70 60.5", "tick 1");
        for (Object mesh : ((java.util.Map<?, ?>) hidden(renderer, "meshes")).values()) {
            Object chunk = hidden(mesh, "chunk");
            int cx = field(chunk, "x"), cz = field(chunk, "z");
            assertTrue(Math.hypot(cx * 16 + 8 - 60.5, cz * 16 + 8 - 60.5) < 110, cx + " " + cz);
        }
        run("tp -25.5 64 -2.5", "tick 60");
    }

    @Test
    @Order(16)
    void c04CoverAndForcedKindComeBack() throws Exception {
        double before = depth(run("tp -25.5 64 -2.5") + screen(1)); // blown thin in C6
        run("quit");
        game = net.minecraft.client.main.Main.start(dir);
        String after = screen(40); // the server sends its kind every 40 ticks
        assertTrue(after.contains("Hoarfrost: blizzard (server)"), after);
        assertTrue(before < 0.1 && Math.abs(depth(after) - before) < 0.003, before + "\n" + after);
        assertTrue(run("/hoarfrost status").contains("forced"));
    }
}
