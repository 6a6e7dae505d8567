package com.galtaria.hoarfrost.client.sound;

import static org.junit.jupiter.api.Assertions.*;

import com.galtaria.hoarfrost.weather.SnowKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue #5: the wind layers, the hush and the muffled voices, through Soundscape and Hush as the started game ticks them
 * at spawn in the cold biome, read back from the OpenAL sources of the stand-in sound engine (the console's screen).
 */
class SoundscapeTest {
    private static final Pattern SOUND = Pattern.compile("sound (\\S+) volume \\S+ gain (\\S+) lowpass (\\S+)");
    @TempDir
    Path dir;
    private Function<String, String> game;

    record Sound(String name, float gain, float lowPass) {
        boolean filtered() {
            return !Float.isNaN(lowPass);
        }
    }

    /**
     * A new game with only this kind in the weights, so that the client, which joins in rain before the server's word
     * (resent every 40 ticks) arrives, starts from the same kind instead of blending toward it for minutes. No snow
     * between rains; the flakes and the cover are off to keep the ticks quick (the sound does not depend on them).
     */
    private void start(String kind) throws Exception {
        game = Main.start(dir);
        for (SnowKind k : SnowKind.values())
            game.apply("config common weather." + Pattern.compile("_(.)").matcher(k.id()).replaceAll(m -> m.group(1).toUpperCase())
                    + "Weight " + (k.id().equals(kind) ? 1 : 0));
        game.apply("config common weather.clearSpells 100");
        game.apply("config client snowfall.enabled false");
        game.apply("config client ground.cover false");
        assertTrue(game.apply("/hoarfrost weather " + kind).startsWith("Weather set to"));
    }

    @AfterEach
    void quit() {
        if (game != null) game.apply("quit");
    }

    private List<Sound> sounds() {
        List<Sound> list = new ArrayList<>();
        for (Matcher m = SOUND.matcher(game.apply("screen")); m.find(); )
            list.add(new Sound(m.group(1), Float.parseFloat(m.group(2)), m.group(3).equals("none") ? Float.NaN : Float.parseFloat(m.group(3))));
        return list;
    }

    /** The wind layers' voices playing (not the gusts). */
    private List<Sound> voices() {
        return sounds().stream().filter(s -> s.name().startsWith("hoarfrost:ambient.") && !s.name().endsWith("gust")).toList();
    }

    /** The wind layers playing (breeze, wind, storm, howl) with their voices' gains, loudest first. */
    private Map<String, List<Float>> layers() {
        Map<String, List<Float>> layers = new TreeMap<>();
        for (Sound s : voices()) layers.computeIfAbsent(s.name().substring(18), k -> new ArrayList<>()).add(s.gain());
        layers.values().forEach(l -> l.sort(Comparator.reverseOrder()));
        return layers;
    }

    private static float loud(Map<String, List<Float>> layers, String layer) {
        return layers.getOrDefault(layer, List.of(0f)).get(0);
    }

    /** The last step sound of a short walk (a world sound: players' source, not one of the mod's muffled sounds). */
    private Sound step(double dx) {
        game.apply("walk " + dx + " 0 12");
        return sounds().stream().filter(s -> s.name().contains("step")).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void blizzardLayersPlayInTheOrderOfTheKindsLevelsAndFadeWhenTheSnowStops() throws Exception {
        start("blizzard");
        game.apply("tick 60");
        Map<String, List<Float>> gusty = null;
        for (int i = 0; i < 24; i++) {
            game.apply("tick 5");
            Map<String, List<Float>> l = layers();
            // The swell moves breeze, wind and storm alike: they keep the order of the levels (storm 0.7, wind 0.3, breeze 0.05).
            assertTrue(loud(l, "storm") > loud(l, "wind") && loud(l, "wind") > loud(l, "breeze") && loud(l, "breeze") > 0, "" + l);
            if (gusty == null || loud(l, "howl") > loud(gusty, "howl")) gusty = l;
        }
        // At the strongest gust the howl (level 0.25) has risen above the breeze: all four layers, two voices each, the
        // upwind voice 0.35 and the one around the listener 0.65 of the layer.
        assertEquals(List.of("breeze", "howl", "storm", "wind"), List.copyOf(gusty.keySet()), "" + gusty);
        assertTrue(loud(gusty, "storm") > loud(gusty, "wind") && loud(gusty, "wind") > loud(gusty, "howl")
                && loud(gusty, "howl") > loud(gusty, "breeze"), "" + gusty);
        for (List<Float> voices : gusty.values()) {
            assertEquals(2, voices.size(), "" + gusty);
            assertEquals(0.35 / 0.65, voices.get(1) / voices.get(0), 0.05, "" + gusty);
        }

        float storm = loud(layers(), "storm");
        assertTrue(game.apply("/hoarfrost weather clear").contains("Weather cleared"));
        game.apply("tick 40");
        float fading = loud(layers(), "storm");
        assertTrue(fading > 0 && fading < storm * 0.8, storm + " -> " + fading);
        game.apply("tick 110");
        assertEquals(List.of(), sounds().stream().filter(s -> s.name().startsWith("hoarfrost:")).toList());
    }

    @Test
    void lightSnowPlaysNoWind() throws Exception {
        start("light_snow");
        for (int i = 0; i < 6; i++) {
            game.apply("tick 25");
            assertEquals(Map.of(), layers());
        }
        assertTrue(game.apply("screen").contains("Hoarfrost: light_snow (server), snow 1.00"));
    }

    @Test
    void worldSoundsAreHushedOutdoorsInHeavySnow() throws Exception {
        start("heavy_snow");
        game.apply("tick 100");
        Sound outdoors = step(1);
        assertTrue(outdoors.filtered() && outdoors.lowPass() < 0.8f, "" + outdoors);

        // In the hut (walls x -45..-39, z -5..1, floor y 66, slab roof y 70) one block of roof leaves 0.4 of the hush.
        game.apply("tp -43.5 67 -1.5");
        game.apply("tick 30");
        Sound hut = step(1);
        assertTrue(hut.filtered() && hut.lowPass() > outdoors.lowPass() + 0.1f && hut.lowPass() < 0.95f, outdoors + " / " + hut);

        // Three blocks over the head shut the weather out: no hush.
        for (int x = -44; x <= -40; x++)
            for (int y = 71; y <= 72; y++) game.apply("setblock " + x + " " + y + " -2 stone");
        game.apply("tp -43.5 67 -1.5");
        game.apply("tick 80");
        assertFalse(step(1).filtered());

        // Outdoors again, with the hush switched off in the config.
        game.apply("tp -23.5 65 0.5");
        game.apply("tick 40");
        assertTrue(step(1).filtered());
        game.apply("config client sound.hush 0");
        game.apply("tick 30");
        assertFalse(step(-1).filtered());
    }

    @Test
    void muffledVoicesGetTheirNewHighsOnTheirSourcesAndComeBackAfterASoundReload() throws Exception {
        start("heavy_snow");
        game.apply("tick 100");
        assertFalse(voices().isEmpty());
        voices().forEach(s -> assertEquals(1f, s.lowPass(), 0.001f, "" + s));

        // Under the hut's roof (found within 10 ticks) the voices' highs ease down to 0.22, 0.04 a tick, and each change
        // reaches the source.
        game.apply("tp -43.5 67 -1.5");
        game.apply("tick 15");
        assertFalse(voices().isEmpty());
        voices().forEach(s -> assertTrue(s.lowPass() > 0.3f && s.lowPass() < 0.95f, "" + s));
        game.apply("tick 30");
        assertFalse(voices().isEmpty());
        voices().forEach(s -> assertEquals(0.22f, s.lowPass(), 0.011f, "" + s));

        // F3+T: the sound engine reloads and drops every sound; the layers start new voices, muffled from the start.
        Object minecraft = game.getClass().getClassLoader().loadClass("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
        Object sounds = minecraft.getClass().getMethod("getSoundManager").invoke(minecraft);
        sounds.getClass().getMethod("reload").invoke(sounds);
        assertEquals(List.of(), voices());
        game.apply("tick 5");
        assertFalse(voices().isEmpty());
        voices().forEach(s -> assertEquals(0.22f, s.lowPass(), 0.011f, "" + s));
    }
}
