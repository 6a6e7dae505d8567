// Stand-in for FML's ModContainer: one loaded mod with its info, mod bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import org.jetbrains.annotations.Nullable;

public class ModContainer {
    private final IModInfo info;
    private final @Nullable IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    /** A mod with its own bus (loaded by ModLoader); withBus false for mods only declared present. */
    public ModContainer(IModInfo info, boolean withBus) {
        this.info = info;
        this.eventBus = withBus ? BusBuilder.builder().markerType(IModBusEvent.class).build() : null;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public @Nullable IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, String.format("%s-%s.toml", getModId(), type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    /** Posts a mod-bus event to this mod, if it has a bus. */
    public <T extends net.neoforged.bus.api.Event & IModBusEvent> T acceptEvent(T event) {
        if (eventBus != null) eventBus.post(event);
        return event;
    }
}
