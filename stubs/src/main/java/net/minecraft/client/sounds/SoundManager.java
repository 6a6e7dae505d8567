// Stand-in for Minecraft's SoundManager (net.minecraft.client.sounds): knows the sound events (assets/<ns>/sounds.json) and drives the engine.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class SoundManager {
    /** The few vanilla events the stand-in game knows (true: streamed); other namespaces come from their sounds.json. */
    private static final Map<String, Boolean> VANILLA = Map.ofEntries(Map.entry("entity.lightning_bolt.thunder", false),
            Map.entry("entity.lightning_bolt.impact", false), Map.entry("block.snow.step", false),
            Map.entry("block.powder_snow.step", false), Map.entry("block.grass.step", false), Map.entry("block.stone.step", false),
            Map.entry("block.wood.step", false), Map.entry("block.gravel.step", false), Map.entry("weather.rain", false),
            Map.entry("weather.rain.above", false), Map.entry("ambient.cave", false), Map.entry("ui.button.click", false),
            Map.entry("music.game", true), Map.entry("music_disc.cat", true));
    private final SoundEngine soundEngine = new SoundEngine(this);
    private final Map<String, Map<String, Boolean>> registry = new HashMap<>();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    /** Reloads the sound events and restarts the engine (fires SoundEngineLoadEvent). */
    public void reload() {
        registry.clear();
        soundEngine.reload();
    }

    public void destroy() {
        soundEngine.destroy();
    }

    // Host read-back (not in the game): the playing sounds with their sources' gain and low-pass.
    public List<SoundEngine.Playing> playing() {
        return soundEngine.playing();
    }

    /** Whether the event streams; null when no sounds.json (or the vanilla list) defines it. */
    @Nullable
    Boolean streamed(ResourceLocation location) {
        // A namespace's events are read on the first lookup and kept until reload. The game reads
        // every pack's sounds.json during resource reload.
        return registry.computeIfAbsent(location.getNamespace(), SoundManager::load).get(location.getPath());
    }

    private static Map<String, Boolean> load(String namespace) {
        Map<String, Boolean> events = new HashMap<>(namespace.equals("minecraft") ? VANILLA : Map.of());
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in == null) return events;
            Object root = new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
            // An event counts as streamed when any of its sounds sets stream. The game keeps that
            // flag per sound and uses the one on the sound chosen for each play.
            if (root instanceof Map<?, ?> map) map.forEach((name, entry) -> events.put((String) name,
                    entry instanceof Map<?, ?> e && e.get("sounds") instanceof List<?> sounds
                            && sounds.stream().anyMatch(s -> s instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("stream")))));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Bad assets/" + namespace + "/sounds.json", e);
        }
        return events;
    }

    /** A minimal JSON reader (objects, arrays, strings, numbers, booleans, null). */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (empty('}')) return map;
                do {
                    ws();
                    String key = string();
                    ws();
                    i++;
                    map.put(key, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (empty(']')) return list;
                do {
                    list.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private boolean empty(char close) {
            i++;
            ws();
            if (s.charAt(i) != close) return false;
            i++;
            return true;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
