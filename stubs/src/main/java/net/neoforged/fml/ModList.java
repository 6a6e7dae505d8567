// Stand-in for FML's ModList: which mods are loaded; the host declares present mods with declare(id, version).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public static IModInfo info(String modId, String displayName, String version) {
        ArtifactVersion v = new DefaultArtifactVersion(version);
        return new IModInfo() {
            public String getModId() {
                return modId;
            }

            public String getDisplayName() {
                return displayName;
            }

            public ArtifactVersion getVersion() {
                return v;
            }
        };
    }

    /** Declares a mod present (a bridged mod's stand-in, or any id the host wants reported as loaded). */
    public ModContainer declare(String modId, String version) {
        ModContainer container = new ModContainer(info(modId, modId, version), false);
        add(container);
        return container;
    }

    public void add(ModContainer container) {
        // Re-adding an id replaces its container but keeps its first position in the order.
        mods.put(container.getModId(), container);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /**
     * Returns mods in the order they were added, not FML's dependency-sorted order.
     */
    public List<ModContainer> getSortedMods() {
        return new ArrayList<>(mods.values());
    }
}
