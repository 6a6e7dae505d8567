// Stand-in for Minecraft's Language (net.minecraft.locale): the current translation table, filled by the host.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> table;

    public Language(Map<String, String> table) {
        this.table = new HashMap<>(table);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Reads a flat lang JSON object ({"key": "text", ...}) as found in assets/<mod>/lang/en_us.json. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) throws IOException {
        // Scans for quoted key-value pairs with a regular expression instead of parsing JSON as
        // Minecraft does, so a non-string value is skipped rather than failing, and %d or %f
        // placeholders are kept rather than rewritten to %s.
        Matcher m = ENTRY.matcher(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) output.accept(unescape(m.group(1)), unescape(m.group(2)));
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }
}
