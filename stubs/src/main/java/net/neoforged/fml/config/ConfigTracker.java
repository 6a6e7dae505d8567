// Stand-in for FML's ConfigTracker: loads mod configs from TOML files (writing defaults when absent), reloads them, fires ModConfigEvent.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private ConfigTracker() {
    }

    /** Loads every registered config of the given type of every loaded mod from configDir; fires Loading. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (var mod : ModList.get().getSortedMods())
            for (ModConfig config : mod.getConfigs())
                if (config.getType() == type) loadConfig(config, configDir.resolve(config.getFileName()));
    }

    public void loadConfig(ModConfig config, Path file) {
        config.fullPath = file;
        accept(config);
        config.getContainer().acceptEvent(new ModConfigEvent.Loading(config));
    }

    /** Re-reads the config's file (e.g. after it was edited or a value was set) and fires Reloading. */
    public void reloadConfig(ModConfig config) {
        accept(config);
        config.getContainer().acceptEvent(new ModConfigEvent.Reloading(config));
    }

    private static void accept(ModConfig config) {
        Path file = config.fullPath;
        CommentedConfig data = read(file);
        if (!config.getSpec().isCorrect(data)) {
            config.getSpec().correct(data);
            write(data, file);
        }
        config.getSpec().acceptConfig(new IConfigSpec.ILoadedConfig() {
            public CommentedConfig config() {
                return data;
            }

            public void save() {
                write(data, file);
            }
        });
    }

    private static CommentedConfig read(Path file) {
        if (!Files.exists(file)) return TomlFormat.newConfig();
        try (Reader reader = Files.newBufferedReader(file)) {
            return TomlFormat.instance().createParser().parse(reader);
        } catch (com.electronwill.nightconfig.core.io.ParsingException e) {
            return TomlFormat.newConfig(); // unreadable file: rewritten with the defaults
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(CommentedConfig data, Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
