// Stand-in for NeoForge's ConfigurationScreen: lists a mod's config settings (translated label, value) and edits them.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.jetbrains.annotations.Nullable;

public class ConfigurationScreen extends Screen {
    /** One row: a section header (value null) or a setting. */
    public record Entry(ModConfig config, List<String> path, String label, @Nullable ModConfigSpec.ConfigValue<?> value) {
        public String valueText() {
            if (value == null) return "";
            return value.getSpec() != null && value.getSpec().isLoaded() ? String.valueOf(value.get()) : "(not loaded)";
        }

        /** Parses the text for the setting's type, sets and saves it, then reloads the file (ModConfigEvent.Reloading). */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void set(String text) {
            if (value == null) throw new IllegalStateException(path + " is a section");
            Object parsed = switch (value) {
                case ModConfigSpec.BooleanValue b -> Boolean.parseBoolean(text.trim());
                case ModConfigSpec.IntValue i -> Integer.parseInt(text.trim());
                case ModConfigSpec.DoubleValue d -> Double.parseDouble(text.trim());
                case ModConfigSpec.EnumValue e -> Enum.valueOf(e.getEnumClass(), text.trim().toUpperCase(Locale.ROOT));
                default -> throw new IllegalArgumentException("Unsupported value " + path);
            };
            ((ModConfigSpec.ConfigValue) value).set(parsed);
            ConfigTracker.INSTANCE.reloadConfig(config);
        }
    }

    private final ModContainer mod;
    private final List<Entry> entries = new ArrayList<>();

    /**
     * The parent screen is dropped and init() runs in the constructor here, unlike Minecraft,
     * which calls a Screen's init() when the screen is shown, and NeoForge's screen, which keeps
     * the parent to return to on close.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatableWithFallback(mod.getModId() + ".configuration.title", mod.getModInfo().getDisplayName() + " Configuration"));
        this.mod = mod;
        init();
    }

    @Override
    protected void init() {
        entries.clear();
        for (ModConfig config : mod.getConfigs()) {
            if (!(config.getSpec() instanceof ModConfigSpec spec)) continue;
            List<List<String>> sections = new ArrayList<>();
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                List<String> path = value.getPath();
                for (int i = 1; i < path.size(); i++) {
                    List<String> level = path.subList(0, i);
                    if (sections.contains(level)) continue;
                    sections.add(level);
                    entries.add(new Entry(config, level, label(spec.getLevelTranslationKey(level), level), null));
                }
                entries.add(new Entry(config, path, label(value.getTranslationKey(), path), value));
            }
        }
    }

    private static String label(@Nullable String key, List<String> path) {
        String name = path.get(path.size() - 1);
        String fallback = Character.toUpperCase(name.charAt(0)) + name.substring(1).replaceAll("([A-Z])", " $1");
        return key == null ? fallback : Language.getInstance().getOrDefault(key, fallback);
    }

    /** The first setting with this dotted path (e.g. "snowfall.density"), optionally only in one config type. */
    public @Nullable Entry find(String path, @Nullable ModConfig.Type type) {
        for (Entry entry : entries)
            if (entry.value != null && String.join(".", entry.path).equals(path) && (type == null || entry.config.getType() == type)) return entry;
        return null;
    }

    /** The screen as text: one line per section header and per setting ("Label: value"), indented by depth. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        ModConfig current = null;
        for (Entry entry : entries) {
            if (entry.config != current) {
                current = entry.config;
                String type = current.getType().extension();
                lines.add(Character.toUpperCase(type.charAt(0)) + type.substring(1) + " Settings (" + current.getFileName() + ")");
            }
            String indent = "  ".repeat(entry.path.size());
            lines.add(entry.value == null ? indent + entry.label : indent + entry.label + ": " + entry.valueText());
        }
        return lines;
    }
}
