// Stand-in for NeoForge's ModConfigSpec: a typed config layout (builder, values) backed by a night-config TOML config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.neoforged.fml.config.IConfigSpec;
import org.jetbrains.annotations.Nullable;

public class ModConfigSpec implements IConfigSpec {
    static {
        Config.setInsertionOrderPreserved(true);
    }

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> levelComments, levelTranslationKeys;
    private @Nullable ILoadedConfig loadedConfig;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> levelComments, Map<List<String>, String> levelTranslationKeys) {
        this.values = List.copyOf(values);
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Every value in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public @Nullable String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    public void acceptConfig(@Nullable ILoadedConfig config) {
        loadedConfig = config;
        for (ConfigValue<?> value : values) value.clearCache();
    }

    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        loadedConfig.save();
    }

    public boolean isCorrect(CommentedConfig config) {
        Set<List<String>> known = new HashSet<>();
        for (ConfigValue<?> value : values) {
            if (!value.test(config.get(value.path))) return false;
            known.add(value.path);
            for (int i = 1; i < value.path.size(); i++) known.add(value.path.subList(0, i));
        }
        return onlyKnown(config, new ArrayList<>(), known);
    }

    private static boolean onlyKnown(UnmodifiableConfig config, List<String> prefix, Set<List<String>> known) {
        for (UnmodifiableConfig.Entry entry : config.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(entry.getKey());
            if (!known.contains(path)) return false;
            if (entry.getValue() instanceof UnmodifiableConfig sub && !onlyKnown(sub, path, known)) return false;
        }
        return true;
    }

    public void correct(CommentedConfig config) {
        Map<List<String>, Object> old = new HashMap<>();
        for (ConfigValue<?> value : values) old.put(value.path, config.get(value.path));
        config.clear();
        for (ConfigValue<?> value : values) {
            for (int i = 1; i < value.path.size(); i++) {
                List<String> level = value.path.subList(0, i);
                if (config.get(level) == null) {
                    config.set(level, config.createSubConfig());
                    String comment = levelComments.get(level);
                    if (comment != null) config.setComment(level, tomlComment(comment));
                }
            }
            Object raw = old.get(value.path);
            config.set(value.path, value.test(raw) ? raw : value.correct(raw));
            config.setComment(value.path, tomlComment(value.fullComment()));
        }
    }

    private static String tomlComment(String comment) {
        return Arrays.stream(comment.split("\n")).map(line -> " " + line).collect(Collectors.joining("\n"));
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new HashMap<>(), levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private @Nullable String comment, translation;

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            List<String> level = List.copyOf(currentPath);
            if (comment != null) levelComments.put(level, comment);
            if (translation != null) levelTranslationKeys.put(level, translation);
            comment = translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Missing pop() for " + currentPath);
            return new ModConfigSpec(values, Collections.unmodifiableMap(new LinkedHashMap<>(levelComments)),
                    Collections.unmodifiableMap(new LinkedHashMap<>(levelTranslationKeys)));
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values)
                if (other.path.equals(value.path)) throw new IllegalArgumentException("Config value " + value.path + " defined twice");
            value.comment = comment == null ? "" : comment;
            value.translationKey = translation;
            comment = translation = null;
            values.add(value);
            return value;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One setting. The stored TOML value is its "raw" form (enum values are stored by name). */
    public abstract static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        String comment = "";
        @Nullable String translationKey;
        @Nullable ModConfigSpec spec;
        private @Nullable T cached;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public @Nullable String getTranslationKey() {
            return translationKey;
        }

        public @Nullable ModConfigSpec getSpec() {
            return spec;
        }

        public T get() {
            T value = cached;
            if (value == null) {
                if (spec == null || spec.loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
                Object raw = spec.loadedConfig.config().get(path);
                value = cached = fromRaw(test(raw) ? raw : correct(raw));
            }
            return value;
        }

        /** Sets the value in the loaded config and saves the file. */
        public void set(T value) {
            // NeoForge stores the value as given and leaves writing to save(), but this stub
            // corrects an invalid value to its range or default and saves the file at once.
            if (spec == null || spec.loadedConfig == null) throw new IllegalStateException("Cannot set config value before config is loaded.");
            Object raw = toRaw(value);
            spec.loadedConfig.config().set(path, test(raw) ? raw : correct(raw));
            cached = null;
            save();
        }

        public void save() {
            if (spec == null) throw new IllegalStateException("Cannot save config value before spec is built");
            spec.save();
        }

        public void clearCache() {
            cached = null;
        }

        /** The comment plus its range or allowed values, as written to the file. */
        public String fullComment() {
            String extra = describeRange();
            return extra == null ? comment : comment.isEmpty() ? extra : comment + "\n" + extra;
        }

        protected @Nullable String describeRange() {
            return null;
        }

        protected abstract boolean test(@Nullable Object raw);

        protected Object correct(@Nullable Object raw) {
            return toRaw(defaultValue);
        }

        @SuppressWarnings("unchecked")
        protected T fromRaw(Object raw) {
            return (T) raw;
        }

        protected Object toRaw(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }

        protected boolean test(@Nullable Object raw) {
            return raw instanceof Boolean;
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        protected @Nullable String describeRange() {
            return "Range: " + min + " ~ " + max;
        }

        protected boolean test(@Nullable Object raw) {
            return raw instanceof Integer i && i >= min && i <= max;
        }

        protected Object correct(@Nullable Object raw) {
            if (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)
                return (int) Math.max(min, Math.min(max, ((Number) raw).longValue()));
            return defaultValue;
        }

        public int getAsInt() {
            return get();
        }
    }

    /**
     * NeoForge's DoubleValue also implements DoubleSupplier with getAsDouble, which this stub
     * leaves out, so callers here only have get().
     */
    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        protected @Nullable String describeRange() {
            return "Range: " + min + " ~ " + max;
        }

        protected boolean test(@Nullable Object raw) {
            return raw instanceof Double d && d >= min && d <= max;
        }

        protected Object correct(@Nullable Object raw) {
            if (raw instanceof Number n && !Double.isNaN(n.doubleValue())) return Math.max(min, Math.min(max, n.doubleValue()));
            return defaultValue;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
            this.type = defaultValue.getDeclaringClass();
        }

        public Class<T> getEnumClass() {
            return type;
        }

        protected @Nullable String describeRange() {
            return "Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
        }

        protected boolean test(@Nullable Object raw) {
            if (raw instanceof String s) for (T constant : type.getEnumConstants()) if (constant.name().equals(s)) return true;
            return false;
        }

        protected Object correct(@Nullable Object raw) {
            if (raw instanceof String s) for (T constant : type.getEnumConstants()) if (constant.name().equalsIgnoreCase(s)) return constant.name();
            return defaultValue.name();
        }

        protected T fromRaw(Object raw) {
            return Enum.valueOf(type, (String) raw);
        }

        protected Object toRaw(T value) {
            return value.name();
        }
    }
}
