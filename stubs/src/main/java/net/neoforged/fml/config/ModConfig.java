// Stand-in for FML's ModConfig: one registered config file of a mod (type, spec, file name).
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one registered config's type, spec, owning container and file name; ConfigTracker sets the
 * package-visible fullPath before each read of the file.
 */
public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    @Nullable Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }
}
