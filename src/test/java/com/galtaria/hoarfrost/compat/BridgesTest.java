package com.galtaria.hoarfrost.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bridges B1 to B6 through the started game: one game with every bridged mod's stand-in loaded (--mods), played
 * through once, and one game without them; the tests check what each printed. Cold land is x < 0, warm land x >= 0.
 */
class BridgesTest {
    private static final String[] CLASSES = {"sereneseasons.api.season.SeasonHelper", "com.macatmovie.livingwind.api.ClientWindApi",
            "dev.ryanhcode.sable.companion.SableCompanion", "com.seibel.distanthorizons.api.DhApi", "pigcart.particlerain.ParticleRain",
            "net.irisshaders.iris.api.v0.IrisApi"};
    @TempDir
    static Path dir;
    static ClassLoader withLoader, withoutLoader;
    static String cold, status, switched, off, winter, bare, refused;

    @BeforeAll
    static void play() throws Exception {
        // One game at a time: each has its own sound context.
        Function<String, String> game = Main.start(dir.resolve("with"), "--mods", "sereneseasons,livingwind,sable,distanthorizons,particlerain,iris");
        withLoader = game.getClass().getClassLoader();
        cold = run(game, "/weather rain", "livingwind 0.8 90", "sable platform -24.5 70 0.5", "tick 60", "screen");
        status = run(game, "/hoarfrost status");
        switched = run(game, "shaderpack on", "tick 1", "screen");
        off = run(game, "config client snowfall.particleRain false", "tick 21", "screen");
        winter = run(game, "season mid_winter", "tp 30 70 0", "tick 5", "/hoarfrost status", "screen", "quit");

        game = Main.start(dir.resolve("without"));
        withoutLoader = game.getClass().getClassLoader();
        refused = run(game, "season mid_winter", "livingwind 0.8 90", "sable platform -24.5 70 0.5", "dh off", "shaderpack on");
        bare = run(game, "/weather rain", "tick 60", "tp 30 70 0", "tick 5", "/hoarfrost status", "screen", "quit");
    }

    static String run(Function<String, String> game, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(game.apply(line)).append('\n');
        return out.toString();
    }

    static String line(String text, String start) {
        return text.lines().filter(l -> l.startsWith(start)).reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no " + start + " in\n" + text));
    }

    static double num(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), "no " + regex + " in\n" + text);
        return Double.parseDouble(m.group(1));
    }

    /** A bridged mod's classes load only in the game that loads the mod, as when it is installed or not. */
    static void loadsOnlyWith(int mod) throws Exception {
        assertNotNull(Class.forName(CLASSES[mod], false, withLoader));
        assertThrows(ClassNotFoundException.class, () -> Class.forName(CLASSES[mod], false, withoutLoader));
    }

    @Test
    void sereneSeasons() throws Exception {
        loadsOnlyWith(0);
        assertTrue(line(status, "Snow:").contains("season: early_spring; snow falls here"), status);
        assertTrue(line(winter, "Snow:").contains("season: mid_winter; snow falls here"), winter);
        String seasons = line(winter, "Serene Seasons:");
        assertTrue(seasons.startsWith("Serene Seasons: mid_winter (day 80); here SNOW with the season, RAIN by the biome alone"), seasons);
        // Deep winter shifts the kind weights toward heavy snow and blizzards.
        assertTrue(seasons.contains("kind weights [16, 20, 17, 11, 10, 5, 0]"), seasons);
        assertTrue(refused.contains("season: that mod is not loaded"), refused);
        assertTrue(line(bare, "Snow:").endsWith("too warm here for snow") && !bare.contains("season:"), bare);
    }

    @Test
    void livingWind() throws Exception {
        loadsOnlyWith(1);
        assertTrue(line(cold, "Living Wind:").startsWith("Living Wind: strength 0.80 towards 90 degrees; the snow's wind: direction -1.00 -0.00"), cold);
        assertTrue(line(status, "Snow:").contains("towards W,"), status);
        assertTrue(refused.contains("livingwind: that mod is not loaded") && !bare.contains("Living Wind"), bare);
    }

    @Test
    void sable() throws Exception {
        loadsOnlyWith(2);
        String sable = line(cold, "Sable: platform -24.50");
        assertTrue(sable.contains("the snow's air top there 71 (ground 64)"), sable);
        assertEquals(0, num(sable, "in its box since placed (\\d+)"), sable);
        assertTrue(num(sable, "beside it (\\d+)") > 20, sable);
        assertTrue(refused.contains("sable: that mod is not loaded"), refused);
    }

    @Test
    void distantHorizons() throws Exception {
        loadsOnlyWith(3);
        String fog = line(cold, "Distant Horizons: far fog");
        assertTrue(fog.contains("(its own start 0.400 end 1.000 EXPONENTIAL_SQUARED"), fog);
        assertTrue(num(fog, "far fog start [\\d.]+ end ([\\d.]+) LINEAR") < 0.4, fog);
        // Leaves in its levels are whitened in the cold biome, left as they are in the warm one.
        String leaves = line(cold, "Distant Horizons: LOD");
        assertTrue(leaves.contains("at -30 -12: B7D4C3 (in the level 60A17B)") && leaves.contains("at 24 -12: 77AB2F (in the level 77AB2F)"), leaves);
        assertTrue(refused.contains("dh: that mod is not loaded") && !bare.contains("Distant Horizons"), bare);
    }

    @Test
    void particleRain() throws Exception {
        loadsOnlyWith(4);
        String rain = line(cold, "Particle Rain:");
        // Its wind turned to the snow's (west), keeping its own strength; vanilla weather skipped, the snow drawn after it.
        assertTrue(num(rain, "wind (-[\\d.]+) ") < 0 && num(rain, "its own ([\\d.]+) ") > 0, rain);
        assertTrue(num(rain, "skipped (\\d+)") > 0 && num(cold, "flake quads (\\d+)") > 1000, cold);
        assertTrue(num(rain, "snow sounds played (\\d+)") > 0 && rain.endsWith("playing 0"), rain);
        // With the integration off its snow sound plays and its wind is its own.
        String own = line(off, "Particle Rain:");
        assertTrue(own.endsWith("playing 1") && num(own, "wind ([\\d.]+) ") > 0, own);
        assertTrue(line(bare, "vanilla precipitation:").startsWith("vanilla precipitation: RAIN"), bare);
    }

    @Test
    void shaderPacks() throws Exception {
        loadsOnlyWith(5);
        String iris = line(switched, "Iris:");
        // The cover's meshes are dropped when the pack turns on and rebuilt over the next frames.
        assertTrue(num(iris, "after (\\d+)") < num(iris, "before the last switch (\\d+)"), iris);
        assertTrue(line(winter, "Iris:").contains("shader pack on, weather phase entered"), winter);
        assertTrue(iris.endsWith("shader data texture not made (it needs a GL context)"), iris);
        assertTrue(refused.contains("shaderpack: that mod is not loaded") && !bare.contains("Iris"), bare);
    }
}
